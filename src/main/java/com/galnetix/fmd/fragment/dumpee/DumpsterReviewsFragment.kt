/*
 * Fragment that lists all reviews of one dumpster in a vertical RecyclerView. The newInstance
 * factory packs the reviews and the dumpster into the arguments Bundle. onCreate unpacks them into
 * the reviews list and dumpster field, and onViewCreated binds both to a
 * DumpsterDetailReviewsAdapter. onResume shows the back button with the all-reviews title.
 */
package com.galnetix.fmd.fragment.dumpee

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.adapter.dumpee.DumpsterDetailReviewsAdapter
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Review
import kotlinx.android.synthetic.main.fragment_reviews.*

class DumpsterReviewsFragment : DumpeeBaseFragment() {
    // Filled in onCreate before the view exists, then handed to the adapter in onViewCreated.
    private val reviews: MutableList<Review> = mutableListOf()
    // This default Dumpster() is kept only when the fragment has no arguments.
    private var dumpster: Dumpster = Dumpster()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            val values = it.getParcelableArray(ARG_PARAM1)
            if(values != null) {
                for(review in values) {
                    // The array comes back typed as Parcelable, so each element is cast back to
                    // Review.
                    reviews.add(review as Review)
                }
            }
            // Requires the dumpster argument: a missing key makes this non-null cast throw.
            dumpster = it.getSerializable(ARG_PARAM2) as Dumpster
        }
    }

    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(true, getTitle())
    }

    override fun getTitle(): String {
        return getString(R.string.all_review)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The view is returned unattached, and the fragment manager adds it to container.
        return View.inflate(context, R.layout.fragment_reviews, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)

        recyclerViewReviews.layoutManager = layoutManager
        recyclerViewReviews.adapter = DumpsterDetailReviewsAdapter(dumpster, reviews, false)
        // The !! holds because the adapter was assigned on the line above.
        recyclerViewReviews.adapter!!.notifyDataSetChanged()
    }
    companion object {

        private const val ARG_PARAM1 = "reviews"
        private const val ARG_PARAM2 = "dumpster"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param reviews Reviews to show.
         * @param dumpster The reviewed dumpster.
         * @return A new instance of fragment DumpsterReviewsFragment.
         */
        @JvmStatic
        fun newInstance(reviews: List<Review>, dumpster: Dumpster): DumpsterReviewsFragment =
                DumpsterReviewsFragment().apply {
                    arguments = Bundle().apply {
                        // Converted to an array because Bundle stores parcelables this way, and
                        // onCreate reads it back with getParcelableArray.
                        putParcelableArray(ARG_PARAM1, reviews.toTypedArray())
                        putSerializable(ARG_PARAM2, dumpster)
                    }
                }
    }

}
