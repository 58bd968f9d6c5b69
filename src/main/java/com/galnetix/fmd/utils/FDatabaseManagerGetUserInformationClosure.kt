/*
 * Decodes a snapshot into a CustomUser, copies the snapshot key into its uid, and passes it on; a
 * null snapshot gives null.
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DataSnapshot
import com.galnetix.fmd.models.CustomUser

internal class FDatabaseManagerGetUserInformationClosure(private val complete: (CustomUser?) -> Unit) : (DataSnapshot?) -> Unit {
    override fun invoke(snapshot: DataSnapshot?) {
        if (snapshot != null) {
            val user = snapshot.getValue(CustomUser::class.java)
            // Skipped when decoding yields null.
            user?.uid = snapshot.key
            complete(user)
        } else {
            complete(null)
        }
    }
}
