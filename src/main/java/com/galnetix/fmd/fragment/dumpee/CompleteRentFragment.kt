/*
 * Shows one rental so the current user can rate the other party on five star bars plus a comment,
 * or see a review they already wrote in read-only form. onCreate reads the Rent that newInstance
 * packed into the arguments, and onViewCreated then wires the bars, fills in rent and counterpart
 * details, and decides whether the form is editable, locked or hidden. Almost every step branches
 * on AppManager's userType: DUMPEE and DUMPSTER read different ids from the rent and call
 * different FDatabaseManager reads and writes. Results come back through callbacks, some holding
 * the fragment only weakly and some holding it together with a progress HUD.
 */
package com.galnetix.fmd.fragment.dumpee

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.models.Review
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.UserType
import com.galnetix.fmd.utils.getColorExt

import de.hdodenhof.circleimageview.CircleImageView

import java.lang.ref.WeakReference
import java.util.Locale

import me.zhanghai.android.materialratingbar.MaterialRatingBar

class CompleteRentFragment : DumpeeBaseFragment() {

    /**
     * Set only in onCreate, and only when arguments exist, so reading it on an instance built
     * without newInstance throws UninitializedPropertyAccessException.
     */
    internal lateinit var rent: Rent

    /**
     * Becomes true in loadReviewInformation when the rent already carries this user's review.
     */
    private var isCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast expects the Serializable Rent that newInstance stores under ARG_PARAM1.
            rent = it.getSerializable(ARG_PARAM1) as Rent
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_complete_dumpster, container, false)
    }

    /**
     * Runs on every resume and requires the host to be a BaseActivity, otherwise the cast throws
     * ClassCastException.
     */
    override fun onResume() {
        super.onResume()

        (this.mContext as BaseActivity).showBackButton(true, getString(R.string.dumpster))
    }


    /**
     * The view!! calls in the helpers below rely on the view existing from this point on.
     * Listeners are attached before the review loads, so the bars react to touches in any state
     * that is still editable.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initFeedbackComponents()
        showRentInformation()
        loadReviewInformation()
        updateRatingText()

        this.view!!.findViewById<LinearLayout>(R.id.viewAddress).setOnClickListener {
            openMap()
        }

        this.view!!.findViewById<Button>(R.id.buttonComplete).setOnClickListener {
            checkFeedback()
        }
    }

    private fun initFeedbackComponents() {
        // One lambda serves all five bars. It finds which bar fired by comparing it with each bar
        // looked up by id, then writes the value with one decimal into the matching label, e.g.
        // 3.5 becomes "3.5". String.format uses the default locale here, so some locales show
        // "3,5".
        val starClickListener: (MaterialRatingBar, Float) -> Unit = { ratingBar, rating ->
            if (ratingBar == this@CompleteRentFragment.view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication)) {
                val ratingText: TextView = this@CompleteRentFragment.view!!.findViewById(R.id.txtRateCommunication) as TextView
                ratingText.text = String.format("%.1f", rating)
            } else if (ratingBar == this@CompleteRentFragment.view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism)) {
                val ratingText: TextView = this@CompleteRentFragment.view!!.findViewById(R.id.txtRateProfessionalism) as TextView
                ratingText.text = String.format("%.1f", rating)
            } else if (ratingBar == this@CompleteRentFragment.view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain)) {
                val ratingText: TextView = this@CompleteRentFragment.view!!.findViewById(R.id.txtRateWorkAgain) as TextView
                ratingText.text = String.format("%.1f", rating)
            } else if (ratingBar == this@CompleteRentFragment.view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment)) {
                val ratingText: TextView = this@CompleteRentFragment.view!!.findViewById(R.id.txtRatePayment) as TextView
                ratingText.text = String.format("%.1f", rating)
            } else if (ratingBar == this@CompleteRentFragment.view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity)) {
                val ratingText: TextView = this@CompleteRentFragment.view!!.findViewById(R.id.txtRateClarity) as TextView
                ratingText.text = String.format("%.1f", rating)
            }
        }

        this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).setOnRatingChangeListener(starClickListener)
        this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).setOnRatingChangeListener(starClickListener)
        this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).setOnRatingChangeListener(starClickListener)
        this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).setOnRatingChangeListener(starClickListener)
        this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).setOnRatingChangeListener(starClickListener)
    }

    private fun updateRatingText() {
        // The same five bars get different titles for each side of the rental. Any other user type
        // keeps the layout's default titles.
        when (AppManager.getInstance().userType) {
            UserType.DUMPEE -> {
                this.view!!.findViewById<TextView>(R.id.txtCommunicationTitle)?.setText(R.string.dumpee_rate1)
                this.view!!.findViewById<TextView>(R.id.txtProfessionalismTitle)?.setText(R.string.dumpee_rate2)
                this.view!!.findViewById<TextView>(R.id.txtWorkAgainTitle)?.setText(R.string.dumpee_rate3)
                this.view!!.findViewById<TextView>(R.id.txtPaymentTitle)?.setText(R.string.dumpee_rate4)
                this.view!!.findViewById<TextView>(R.id.txtClarityTitle)?.setText(R.string.dumpee_rate5)
            }
            UserType.DUMPSTER -> {
                this.view!!.findViewById<TextView>(R.id.txtCommunicationTitle)?.setText(R.string.dumpster_rate1)
                this.view!!.findViewById<TextView>(R.id.txtProfessionalismTitle)?.setText(R.string.dumpster_rate2)
                this.view!!.findViewById<TextView>(R.id.txtWorkAgainTitle)?.setText(R.string.dumpster_rate3)
                this.view!!.findViewById<TextView>(R.id.txtPaymentTitle)?.setText(R.string.dumpster_rate4)
                this.view!!.findViewById<TextView>(R.id.txtClarityTitle)?.setText(R.string.dumpster_rate5)
            }
            else -> {

            }
        }
    }

    private fun showRentInformation() {
        // The counterpart panel starts hidden and only becomes visible in showUserInformation. It
        // stays hidden when userType is neither DUMPEE nor DUMPSTER.
        this.view!!.findViewById<ConstraintLayout>(R.id.viewUserInfo).visibility = View.INVISIBLE

        // Example: dumpSize 10.0 gives "Size: 10.0 yrd" followed by the waste type on a second
        // line.
        this.view!!.findViewById<TextView>(R.id.txtSizeType).text = String.format("Size: %.1f yrd\nType: %s", rent.dumpSize, rent.wasteTypeString())

        // get user info
        val weakSelf = WeakReference<CompleteRentFragment>(this)
        // A dumpee sees the dumpster user, fetched by rent.userId, and a dumpster user sees the
        // dumpee, fetched by rent.dumpeeId. A user object already cached on the rent is shown at
        // once with no fetch. Fetch callbacks receive only weakSelf, so a pending lookup holds the
        // fragment weakly.
        if (AppManager.getInstance().userType == UserType.DUMPEE) {
            if (rent.dumpsterUser != null) {
                showUserInformation(rent.dumpsterUser!!)
            } else {
                FDatabaseManager.getInstance().getUserInformation(rent.userId, CompleteRentFragmentShowRentInformationDumpsterUserClosure(weakSelf))
            }

        } else if (AppManager.getInstance().userType == UserType.DUMPSTER) {
            if (rent.dumpee != null) {
                showUserInformation(rent.dumpee!!)
            } else {
                FDatabaseManager.getInstance().getUserInformation(rent.dumpeeId, CompleteRentFragmentShowRentInformationDumpeeClosure(weakSelf))
            }
        }
    }

    private fun loadReviewInformation() {
        // These three lines reset the screen to the editable form first, and the branches below
        // override that state.
        this.view!!.findViewById<TextView>(R.id.txtWorking).visibility = View.GONE
        this.view!!.findViewById<View>(R.id.viewWriteFeedback).visibility = View.VISIBLE
        this.view!!.findViewById<Button>(R.id.buttonComplete).visibility = View.VISIBLE

        // A dumpee who has already reviewed (reviewId set) gets the stored review loaded and the
        // form locked. The early return keeps the "still working" branch below from hiding it.
        if (AppManager.getInstance().userType == UserType.DUMPEE && rent.reviewId != null) {
            isCompleted = true
            getReview()
            this.disableFeedbackView()

            return
        }

        // Same as the dumpee case, but the dumpster side checks dumpeeReviewId.
        if (AppManager.getInstance().userType == UserType.DUMPSTER && rent.dumpeeReviewId != null) {
            isCompleted = true
            getReview()
            this.disableFeedbackView()

            return
        }

        // A dumpster user with no review and no completeDate sees only the working notice, with
        // the form and button hidden. A dumpee without a review always gets the editable form.
        if (AppManager.getInstance().userType == UserType.DUMPSTER && rent.completeDate == null) {
            // has not completed yet
            this.view!!.findViewById<TextView>(R.id.txtWorking).visibility = View.VISIBLE
            this.view!!.findViewById<View>(R.id.viewWriteFeedback).visibility = View.GONE
            this.view!!.findViewById<Button>(R.id.buttonComplete).visibility = View.GONE
        }
    }

    /**
     * setIsIndicator(true) turns the bars into display-only widgets, so touches no longer change
     * the ratings. It runs once right away in loadReviewInformation and again when the fetched
     * review arrives.
     */
    internal fun disableFeedbackView() {
        this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).setIsIndicator(true)
        this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).setIsIndicator(true)
        this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).setIsIndicator(true)
        this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).setIsIndicator(true)
        this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).setIsIndicator(true)
        this.view!!.findViewById<EditText>(R.id.edtComment).isEnabled = false
    }

    private fun getReview() {
        // The HUD is dismissed at the end of the callback, which runs on success, on error and
        // when both are null.
        val hud = showProgressHUD(this.mContext)
        // The callback only touches widgets when a review arrived and the view still exists, since
        // the fetch can finish after the view is gone. With no review and an error message it
        // shows a toast instead. After filling the form it disables the complete button and fades
        // it to half opacity.
        val reviewBlock = { review: Review?, error: String? ->
            if (review != null && this.view != null) {
                this.disableFeedbackView()

                this.view!!.findViewById<TextView>(R.id.txtReviewDescription).setText(R.string.you_gaven_review)
                this.view!!.findViewById<TextView>(R.id.txtReviewDescription).setTextColor(this.resources.getColorExt(R.color.gray_description))

                this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).rating = review.communication
                // Each label reads the value back from its bar rather than from the review, so the
                // text matches whatever the bar displays.
                this.view!!.findViewById<TextView>(R.id.txtRateCommunication).setText(String.format("%.1f", this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).rating))
                this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).rating = review.professionalism
                this.view!!.findViewById<TextView>(R.id.txtRateProfessionalism).setText(String.format("%.1f", this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).rating))
                this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).rating = review.workAgain
                this.view!!.findViewById<TextView>(R.id.txtRateWorkAgain).setText(String.format("%.1f", this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).rating))
                this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).rating = review.paymentPromptness
                this.view!!.findViewById<TextView>(R.id.txtRatePayment).setText(String.format("%.1f", this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).rating))
                this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).rating = review.claritySpecification
                this.view!!.findViewById<TextView>(R.id.txtRateClarity).setText(String.format("%.1f", this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).rating))
                this.view!!.findViewById<EditText>(R.id.edtComment).setText(review.comment)

                this.view!!.findViewById<Button>(R.id.buttonComplete).isEnabled = false
                this.view!!.findViewById<Button>(R.id.buttonComplete).alpha = 0.5f
            } else if (error != null) {
                Toast.makeText(this.mContext, error, Toast.LENGTH_LONG).show()
            }
            hud.dismiss()
        }

        // A dumpee reads their review through getReview, keyed by dumpsterId; a dumpster user
        // reads theirs through getDumpeeReview, keyed by dumpeeId.
        if (AppManager.getInstance().userType == UserType.DUMPEE) {
            if (rent.reviewId == null) {
                return
            }
            FDatabaseManager.getInstance().getReview(rent.dumpsterId, rent.reviewId!!, reviewBlock)
        } else if (AppManager.getInstance().userType == UserType.DUMPSTER) {
            if (rent.dumpeeReviewId == null) {
                return
            }
            FDatabaseManager.getInstance().getDumpeeReview(rent.dumpeeId, rent.dumpeeReviewId!!, reviewBlock)
        } else {
            hud.dismiss()
        }
    }

    private fun openMap() {
        // The coordinates appear twice, once as the map position and once in the query, with the
        // address as the label in parentheses. A missing location falls back to 0.0, and a missing
        // address to an empty label.
        val format = "geo:%s,%s?q=%s,%s (%s)"
        // Locale.ENGLISH keeps "." as the decimal separator in coordinates. Example: lat 40.5, lng
        // -74.2 and address "A & B St" give "geo:40.5,-74.2?q=40.5,-74.2 (A & B St)" before
        // escaping.
        val label = String.format(Locale.ENGLISH, format, rent.dumpster?.location?.lat
                ?: 0.0, rent.dumpster?.location?.lng
                ?: 0.0, rent.dumpster?.location?.lat
                ?: 0.0, rent.dumpster?.location?.lng
                ?: 0.0, rent.dumpster?.fullAddress() ?: "")
        // Escaping "&" as %26 stops an ampersand in the address from splitting the URI query.
        val uri = Uri.parse(label.replace("&", "%26"))
        val intent = Intent(Intent.ACTION_VIEW, uri)

        // Nothing is launched when mContext is null.
        this.mContext?.startActivity(intent)
    }

    @SuppressLint("CheckResult")
    internal fun showUserInformation(user: CustomUser) {
        // Returns quietly when the view is gone, because fetch callbacks can arrive after that.
        if (this.view == null) return
        this.view!!.findViewById<ConstraintLayout>(R.id.viewUserInfo).visibility = View.VISIBLE

        val options = RequestOptions()
        // centerCrop fills the round avatar, and the placeholder shows while the photo loads.
        options.centerCrop().placeholder(R.mipmap.icon_avatar_placeholder)
        // thumbnail(.2f) first shows a copy at 20% of the full size, then replaces it with the
        // full image.
        Glide.with(this)
                .load(user.profilePhoto)
                .apply(options)
                .thumbnail(.2f)
                .into(this.view!!.findViewById<CircleImageView>(R.id.imageViewAvatar))

        this.view!!.findViewById<TextView>(R.id.txtDumpsterName).text = user.fullName()
        this.view!!.findViewById<TextView>(R.id.txtEmail).text = user.email
        this.view!!.findViewById<TextView>(R.id.txtPhone).text = user.formattedPhoneNumber()

        // The address is underlined across its whole length to mark the tappable row that opens
        // the map. The text is set only when the rent has a dumpster with an address.
        rent.dumpster?.fullAddress()?.let {
            val spannableString = SpannableString(it)
            spannableString.setSpan(UnderlineSpan(), 0, spannableString.length, 0)

            this.view!!.findViewById<TextView>(R.id.txtAddress).text = spannableString
        }
    }

    private fun checkFeedback() {
        // Submission is refused only when all five bars are zero. If any one bar is set, the rest
        // are sent as 0.
        if (this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).rating == 0.0f
                && this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).rating == 0.0f
                && this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).rating == 0.0f
                && this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).rating == 0.0f
                && this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).rating == 0.0f) {
            Toast.makeText(this.mContext, R.string.select_your_mark, Toast.LENGTH_LONG).show()

            return
        }

        val firebaseAuth = FirebaseAuth.getInstance()
        val firUser = firebaseAuth.currentUser
        // With no signed-in Firebase user the method returns silently, before any HUD appears.
        val senderId = firUser?.uid ?: return
        // A dumpee rates the dumpster user (rent.userId), a dumpster user rates the dumpee
        // (rent.dumpeeId), and any other user type stops here.
        val receiverId = if (AppManager.getInstance().userType == UserType.DUMPEE) {
            rent.userId
        } else if (AppManager.getInstance().userType == UserType.DUMPSTER) {
            rent.dumpeeId
        } else {
            return
        }
        val dumpsterId = rent.dumpsterId
        val rentId = rent.key

        val review = Review(senderId,
                receiverId,
                dumpsterId,
                rentId,
                this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).rating,
                this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).rating,
                this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).rating,
                this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).rating,
                this.view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).rating,
                this.view!!.findViewById<EditText>(R.id.edtComment).text.toString()
        )

        // The HUD goes to the callback together with a strong reference to the fragment. This
        // method dismisses it itself only for the unknown user type.
        val hud = showProgressHUD(this.mContext)
        val feedbackCallback = CompleteRentFragmentCheckFeedbackCompleteClosure(this, hud)

        if (AppManager.getInstance().userType == UserType.DUMPEE) {
            // The dumpee path completes the rent and stores the review in one call. The dumpster
            // path only writes a review under the dumpee's id.
            FDatabaseManager.getInstance().completeAndReview(rent, review, feedbackCallback)
        } else if (AppManager.getInstance().userType == UserType.DUMPSTER) {
            FDatabaseManager.getInstance().writeReviewForDumpee(rent.dumpeeId, review, feedbackCallback)
        } else {
            hud.dismiss()
        }
    }

    /**
     * newInstance and onCreate share ARG_PARAM1 as the bundle key, so the Rent must be
     * Serializable to survive being passed through the fragment's arguments.
     */
    companion object {
        private const val ARG_PARAM1 = "rent"

        @JvmStatic
        fun newInstance(rent: Rent) =
                CompleteRentFragment().apply {
                    arguments = Bundle().apply {
                        putSerializable(ARG_PARAM1, rent)
                    }
                }
    }
}
