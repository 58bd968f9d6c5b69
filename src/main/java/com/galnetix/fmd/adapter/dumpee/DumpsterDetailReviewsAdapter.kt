/*
 * Feeds a RecyclerView with a dumpster's reviews in one of two modes. In short mode, position 0 is
 * a summary cell showing the dumpster's overall rate and review count, with a button that calls
 * viewAllButtonHandler, followed by up to five reviews whose comments are clipped to three lines.
 * In full mode every review is listed and comments are not clipped. getItemViewType marks position
 * 0 as type 0, onCreateViewHolder makes the summary holder from it only in short mode, and
 * onBindViewHolder shifts the position by one to index reviews. ReviewViewHolder fills in name,
 * avatar, date, comment and five category ratings, fetching a missing writer through
 * FDatabaseManager and storing it on the Review.
 */
package com.galnetix.fmd.adapter.dumpee

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.galnetix.fmd.R
import com.galnetix.fmd.custom.dateString
import com.galnetix.fmd.custom.inflate
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Review
import com.galnetix.fmd.utils.FDatabaseManager
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import me.zhanghai.android.materialratingbar.MaterialRatingBar

/**
 * dumpster may be null, and the summary then shows a rate of 0 and 0 reviews; shortMode is fixed
 * for the adapter's lifetime.
 */
class DumpsterDetailReviewsAdapter(private val dumpster: Dumpster?, private val reviews: List<Review>, private val shortMode: Boolean = true)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The summary button gets a listener only if this is non-null at the time position 0 is bound,
     * so assign it before the list is shown.
     */
    var viewAllButtonHandler: (() -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val dueTypeCell: Int = 0

        // viewType 0 comes from position 0 in both modes; without the shortMode check, full mode
        // would replace its first review with a summary cell.
        return if (viewType == dueTypeCell && shortMode) {
            TotalReviewCountViewHolder(parent.inflate(R.layout.cell_total_reviews, false))
        }
        else {
            ReviewViewHolder(parent.inflate(R.layout.cell_dumpster_review, false), shortMode)
        }
    }

    /**
     * Worked example: 8 reviews in short mode give 5 + 1 = 6 rows, 3 reviews give 4, and an empty
     * list gives 1 (summary only); in full mode 8 reviews give 8 rows.
     */
    override fun getItemCount(): Int {
        // In short mode: at most 5 reviews plus the summary cell
        return if (shortMode) {
            (5
                .takeIf { reviews.size > 5 } ?: reviews.size) + 1
        } else {
            reviews.size
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0 && shortMode) {
            (holder as TotalReviewCountViewHolder).bindTo(dumpster)
            // When the handler is null no listener is set here, so the button does nothing.
            viewAllButtonHandler?.let {
                holder.btnViewAll.setOnClickListener {
                    if (shortMode) {
                        viewAllButtonHandler!!.invoke()
                    }
                }
            }
        }
        else {
            // The summary cell occupies position 0 in short mode
            val index = if (shortMode) position - 1 else position
            (holder as ReviewViewHolder).bindTo(reviews[index])

            val txtReview = holder.itemView.findViewById<TextView>(R.id.txtReview)
            // Short mode clips each comment to three lines; full mode lifts the limit.
            txtReview.maxLines = if (shortMode) 3 else Int.MAX_VALUE
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Full mode also reports type 0 for position 0, but onCreateViewHolder ignores the type
        // there.
        return if (position == 0) 0 else 1
    }

    class TotalReviewCountViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        var rateBar: MaterialRatingBar = itemView.findViewById(R.id.rateTotalBar)
        var btnViewAll: TextView = itemView.findViewById(R.id.buttonViewAll)

        fun bindTo(dumpster: Dumpster?) {
            // A missing dumpster or rate falls back to 0, shown as "0.00" with "0 Reviews"; a rate
            // of 4.256 shows as "4.26".
            val rate = dumpster?.rate?.rate ?: 0f
            itemView.findViewById<MaterialRatingBar>(R.id.rateTotalBar).rating = rate
            itemView.findViewById<TextView>(R.id.txtTotalRateScore).text = String.format("%.2f", rate)
            itemView.findViewById<TextView>(R.id.txtTotalReviews).text = String.format("%d Reviews", dumpster?.rate?.numbers ?: 0)
        }
    }

    class ReviewViewHolder(itemView: View, private val isShortMode: Boolean): RecyclerView.ViewHolder(itemView) {

        /**
         * The setter shows or hides the per-category rating section and switches the button label
         * between close and detail.
         */
        var visible: Boolean = false
            set(value) {
                field = value

                if (value) {
                    itemView.findViewById<View>(R.id.ratingView).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.txtDetail).setText(R.string.close)
                }
                else {
                    itemView.findViewById<View>(R.id.ratingView).visibility = View.GONE
                    itemView.findViewById<TextView>(R.id.txtDetail).setText(R.string.detail)
                }
            }

        init {
            // Removes rating-change listeners from the six bars, so the ratings set in bindTo
            // report to no listener.
            itemView.findViewById<MaterialRatingBar>(R.id.rateBar).setOnRatingChangeListener(null)
            itemView.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).setOnRatingChangeListener(null)
            itemView.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).setOnRatingChangeListener(null)
            itemView.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).setOnRatingChangeListener(null)
            itemView.findViewById<MaterialRatingBar>(R.id.rateBarPayment).setOnRatingChangeListener(null)
            itemView.findViewById<MaterialRatingBar>(R.id.rateBarClarity).setOnRatingChangeListener(null)
            itemView.findViewById<MaterialRatingBar>(R.id.rateBarClarity).isActivated = false

            itemView.findViewById<TextView>(R.id.txtCommunicationTitle).setText(R.string.dumpee_rate1)
            itemView.findViewById<TextView>(R.id.txtProfessionalismTitle).setText(R.string.dumpee_rate2)
            itemView.findViewById<TextView>(R.id.txtWorkAgainTitle).setText(R.string.dumpee_rate3)
            itemView.findViewById<TextView>(R.id.txtPaymentTitle).setText(R.string.dumpee_rate4)
            itemView.findViewById<TextView>(R.id.txtClarityTitle).setText(R.string.dumpee_rate5)

            // Together with the check in the click handler, this means the rating section can only
            // be toggled in full mode.
            if (isShortMode) {
                itemView.findViewById<TextView>(R.id.txtDetail).visibility = View.GONE
            }
            itemView.findViewById<TextView>(R.id.txtDetail).setOnClickListener {
                if (!isShortMode) {
                    // The new state comes from the section's current visibility rather than from
                    // the visible field, so the first tap flips whatever the layout shows.
                    visible = itemView.findViewById<View>(R.id.ratingView).visibility == View.GONE
                }
            }
        }

        /**
         * Records the review this holder currently shows, so the writer callback can tell whether
         * the holder has since been rebound.
         */
        private var review: Review? = null

        fun bindTo(review: Review) {
            this.review = review
            if (review.writer == null) {
                // The writer is fetched only once per review. The result is cached on the review,
                // and this holder is rebound only when a user comes back and the holder still shows
                // that review, so a null result leaves the name blank.
                FDatabaseManager.getInstance().getUserInformation(review.writerId) {
                    review.writer = it
                    // If the holder was recycled to another review, the fetched writer is still
                    // saved on its own review but this holder is not redrawn. The rebind finds
                    // writer set and takes the else branch, so it does not fetch again.
                    if (it != null && this.review === review) this.bindTo(review)
                }
                // Clears the name while the writer loads, so a recycled holder does not show the
                // previous writer's name.
                itemView.findViewById<TextView>(R.id.txtUserName).text = null
            }
            else {
                // Picasso shows the placeholder avatar until the writer's profile photo finishes
                // loading.
                Picasso.get().load(review.writer?.profilePhoto)
                        .placeholder(R.mipmap.icon_avatar_placeholder)
                        .into(itemView.findViewById<CircleImageView>(R.id.imageViewUserAvatar))

                itemView.findViewById<TextView>(R.id.txtUserName).text = review.writer?.fullName()
            }

            itemView.findViewById<TextView>(R.id.txtReviewDate).text = review.createdAt.dateString()
            itemView.findViewById<TextView>(R.id.txtReview).text = review.comment
            itemView.findViewById<MaterialRatingBar>(R.id.rateBar).rating = review.totalRate
            // The total uses two decimals while the category labels below use one; for example,
            // 3.5 shows as "3.50" here and "3.5" there.
            itemView.findViewById<TextView>(R.id.txtRateScore).text = String.format("%.2f", review.totalRate)

            // The score labels show the rating as stored by the bar
            itemView.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).rating = review.communication
            itemView.findViewById<TextView>(R.id.txtRateCommunication).text = String.format("%.1f", itemView.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).rating)
            itemView.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).rating = review.professionalism
            itemView.findViewById<TextView>(R.id.txtRateProfessionalism).text = String.format("%.1f", itemView.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).rating)

            itemView.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).rating = review.workAgain
            itemView.findViewById<TextView>(R.id.txtRateWorkAgain).text = String.format("%.1f", itemView.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).rating)
            itemView.findViewById<MaterialRatingBar>(R.id.rateBarPayment).rating = review.paymentPromptness
            itemView.findViewById<TextView>(R.id.txtRatePayment).text = String.format("%.1f", itemView.findViewById<MaterialRatingBar>(R.id.rateBarPayment).rating)
            itemView.findViewById<MaterialRatingBar>(R.id.rateBarClarity).rating = review.claritySpecification
            itemView.findViewById<TextView>(R.id.txtRateClarity).text = String.format("%.1f", itemView.findViewById<MaterialRatingBar>(R.id.rateBarClarity).rating)
        }
    }
}
