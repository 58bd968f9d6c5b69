/*
 * Adapts a Kotlin function to MaterialRatingBar's rating-change listener, passing the bar and the
 * new rating straight through on every change.
 */
package com.galnetix.fmd.fragment.dumpster

import me.zhanghai.android.materialratingbar.MaterialRatingBar

internal class RateDumpeeFragmentInitUIRatingChangeClosure(private val function: (MaterialRatingBar?, Float) -> Unit) : MaterialRatingBar.OnRatingChangeListener {
    override fun onRatingChanged(ratingBar: MaterialRatingBar?, rating: Float) {
        function.invoke(ratingBar, rating)
    }
}
