/*
 * Callback that replaces a DumpsterDetailFragment's reviews with a non-null delivered list and
 * refreshes its reviews RecyclerView; a null list changes nothing.
 */
package com.galnetix.fmd.fragment.dumpee

import android.support.v7.widget.RecyclerView
import com.galnetix.fmd.R
import com.galnetix.fmd.models.Review
import java.lang.ref.WeakReference

internal class DumpsterDetailFragmentGetReviewsClosure(private val weakReference: WeakReference<DumpsterDetailFragment>) : (List<Review>?, String?) -> Unit {
    override fun invoke(reviews: List<Review>?, error: String?) {
        if (reviews != null) {
            // Each get() returns null once the fragment is collected, and the ?. chain then skips
            // that step.
            weakReference.get()?.reviews?.clear()
            weakReference.get()?.reviews?.addAll(reviews)
            if (weakReference.get()?.view?.findViewById<RecyclerView?>(R.id.recyclerViewReviews) != null) {
                weakReference.get()?.view?.findViewById<RecyclerView>(R.id.recyclerViewReviews)?.adapter?.notifyDataSetChanged()
            }
        }
    }
}
