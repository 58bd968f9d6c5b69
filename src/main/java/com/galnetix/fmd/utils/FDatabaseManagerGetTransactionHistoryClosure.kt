/*
 * Decodes each child of a snapshot into a TransactionHistory entry and returns the list, or (null,
 * "Error") for a null snapshot.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DataSnapshot
import com.galnetix.fmd.models.TransactionHistory

internal class FDatabaseManagerGetTransactionHistoryClosure(private val complete: (List<TransactionHistory>?, String?) -> Unit) : (DataSnapshot?) -> Unit {
    override fun invoke(snapshot: DataSnapshot?) {
        if (snapshot != null) {
            // Children that decode to null are skipped; the rest keep snapshot order.
            val history = snapshot.children.mapNotNull { encodedHistory ->
                encodedHistory.getValue(TransactionHistory::class.java)
            }
            complete(history, null)
        } else {
            complete(null, "Error")
        }
    }
}
