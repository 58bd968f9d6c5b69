/*
 * Decodes a snapshot into a single Review for the callback; a null snapshot reports (null,
 * "Error").
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DataSnapshot
import com.galnetix.fmd.models.Review

internal class FDatabaseManagerGetReviewClosure(private val complete: (Review?, String?) -> Unit) : (DataSnapshot?) -> Unit {
    override fun invoke(snapshot: DataSnapshot?) {
        if (snapshot != null) {
            // Success with an empty node still passes a null review.
            val review = snapshot.getValue(Review::class.java)
            complete(review, null)
        } else {
            complete(null, "Error")
        }
    }
}
