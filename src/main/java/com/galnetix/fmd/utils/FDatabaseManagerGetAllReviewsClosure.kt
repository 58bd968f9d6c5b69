/*
 * Decodes each child of a snapshot into a Review; a null snapshot yields (null, "Error").
 */
package com.galnetix.fmd.utils

import com.google.firebase.database.DataSnapshot
import com.galnetix.fmd.models.Review

internal class FDatabaseManagerGetAllReviewsClosure(private val complete: (List<Review>?, String?) -> Unit) : (DataSnapshot?) -> Unit {
    override fun invoke(snapshot: DataSnapshot?) {
        if (snapshot != null) {
            // Children that decode to null are dropped, so an empty snapshot yields an empty list.
            val reviews = snapshot.children.mapNotNull { encodedReview ->
                encodedReview.getValue(Review::class.java)
            }
            complete(reviews, null)
        } else {
            complete(null, "Error")
        }
    }
}
