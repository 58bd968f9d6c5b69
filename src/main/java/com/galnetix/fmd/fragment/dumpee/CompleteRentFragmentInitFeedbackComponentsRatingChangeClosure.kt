/*
 * Adapts a Kotlin function to MaterialRatingBar's rating-change listener, passing the bar and the
 * new rating on unchanged at every change.
 */
package com.galnetix.fmd.fragment.dumpee

import me.zhanghai.android.materialratingbar.MaterialRatingBar

internal class CompleteRentFragmentInitFeedbackComponentsRatingChangeClosure(
    private val function: (ratingBar: MaterialRatingBar?, rating: Float) -> Unit
) : MaterialRatingBar.OnRatingChangeListener {
    override fun onRatingChanged(ratingBar: MaterialRatingBar?, rating: Float) {
        function(ratingBar, rating)
    }
}
