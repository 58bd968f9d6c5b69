/*
 * Shows one rent's dumpee and lets the signed-in user score them on five star bars with a comment,
 * or shows a stored review read-only. The rent comes in through the argument bundle written by
 * newInstance and read back in onCreate. onViewCreated then puts the form into a locked state,
 * picks the bar titles by user type and starts two separate database lookups. The dumpster lookup
 * either loads the existing review, which fills and locks the bars, or reveals and unlocks the
 * form. The user lookup fills the dumpee card, and submitting builds a Review from the bars and
 * hands it, with the dumpster, to completeAndReview.
 */
package com.galnetix.fmd.fragment.dumpster

import android.annotation.SuppressLint
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.fragment.BaseFragment
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.models.Review
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.UserType
import com.kaopiz.kprogresshud.KProgressHUD
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import me.zhanghai.android.materialratingbar.MaterialRatingBar

/**
 * A simple [Fragment] subclass.
 * Use the [RateDumpeeFragment.newInstance] factory method to
 * create an instance of this fragment.
 *
 */
class RateDumpeeFragment : BaseFragment() {

    /**
     * Set only in onCreate from the arguments, so the fragment must be built with newInstance;
     * otherwise the read of rent.dumpeeId in onViewCreated throws because the property is still
     * uninitialized.
     */
    internal lateinit var rent: Rent

    /**
     * Assigned only in the success branch of getDumpsterInformation. The write button is unlocked
     * only in that same branch, so checkFeedback cannot run before this is set.
     */
    internal lateinit var dumpster: Dumpster

    /**
     * Holds the user loaded for rent.dumpeeId once getRentDumpeeUserInformation succeeds; stays
     * null until then or if the lookup finds nothing.
     */
    internal var dumpee: CustomUser? = null

    /**
     * Shown when the dumpster lookup starts and dismissed by both lookup callbacks, so whichever
     * lookup finishes first hides it.
     */
    internal var loadingHud: KProgressHUD? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast assumes the bundle entry under ARG_RENT is a Rent, as newInstance stores
            // it.
            rent = it.getSerializable(ARG_RENT) as Rent
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_rate_dumpee, container, false)
    }

    /**
     * Runs on every resume, so the back button and its title are set again each time the fragment
     * returns to the foreground.
     */
    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(true, getString(R.string.working_dumpster))
    }

    /**
     * initUI must run before the lookups start, so that the locked state is in place before any
     * callback can unlock it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initUI()
        updateRatingText()
        getDumpsterInfo()
        getRentDumpeeUserInformation(rent.dumpeeId)
    }

    private fun initUI() {
        // This placeholder status stays until the user lookup replaces it with the rated or
        // not-rated message.
        view!!.findViewById<TextView>(R.id.txtReviewStatus).setText(R.string.job_in_progress)
        view!!.findViewById<View>(R.id.viewRate).visibility = View.INVISIBLE
        // The button starts disabled and half transparent. Only getDumpsterInformation restores
        // it, and only when the rent has no dumpee review yet.
        view!!.findViewById<Button>(R.id.buttonWriteReview).apply {
            setOnClickListener {
                checkFeedback()
            }
            isEnabled = false
            alpha = 0.5f
        }

        // Finds which bar fired by comparing it with each bar looked up by id, then writes the
        // value with one decimal into the matching label. For example, 3.5 on the communication
        // bar gives "3.5" in txtRateCommunication. String.format uses the default locale, so the
        // separator may be a comma.
        val starClickListener: (MaterialRatingBar?, Float) -> Unit = { ratingBar, rating ->
            when (ratingBar) {
                view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication) -> {
                    view!!.findViewById<TextView>(R.id.txtRateCommunication).text = String.format("%.1f", rating)
                }
                view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism) -> {
                    view!!.findViewById<TextView>(R.id.txtRateProfessionalism).text = String.format("%.1f", rating)
                }
                view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain) -> {
                    view!!.findViewById<TextView>(R.id.txtRateWorkAgain).text = String.format("%.1f", rating)
                }
                view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment) -> {
                    view!!.findViewById<TextView>(R.id.txtRatePayment).text = String.format("%.1f", rating)
                }
                view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity) -> {
                    view!!.findViewById<TextView>(R.id.txtRateClarity).text = String.format("%.1f", rating)
                }
            }
        }

        // Every bar gets its own wrapper object, but all five wrap the same lambda, which tells
        // the bars apart by the instance passed in.
        view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).setOnRatingChangeListener(RateDumpeeFragmentInitUIRatingChangeClosure(starClickListener))
        view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).setOnRatingChangeListener(RateDumpeeFragmentInitUIRatingChangeClosure(starClickListener))
        view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).setOnRatingChangeListener(RateDumpeeFragmentInitUIRatingChangeClosure(starClickListener))
        view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).setOnRatingChangeListener(RateDumpeeFragmentInitUIRatingChangeClosure(starClickListener))
        view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).setOnRatingChangeListener(RateDumpeeFragmentInitUIRatingChangeClosure(starClickListener))
    }

    /**
     * Titles depend on the user type held by AppManager. Any type other than DUMPEE or DUMPSTER
     * leaves the titles from the layout.
     */
    private fun updateRatingText() {
        when (AppManager.getInstance().userType) {
            UserType.DUMPEE -> {
                view?.findViewById<TextView>(R.id.txtCommunicationTitle)?.setText(R.string.dumpee_rate1)
                view?.findViewById<TextView>(R.id.txtProfessionalismTitle)?.setText(R.string.dumpee_rate2)
                view?.findViewById<TextView>(R.id.txtWorkAgainTitle)?.setText(R.string.dumpee_rate3)
                view?.findViewById<TextView>(R.id.txtPaymentTitle)?.setText(R.string.dumpee_rate4)
                view?.findViewById<TextView>(R.id.txtClarityTitle)?.setText(R.string.dumpee_rate5)
            }
            UserType.DUMPSTER -> {
                view?.findViewById<TextView>(R.id.txtCommunicationTitle)?.setText(R.string.dumpster_rate1)
                view?.findViewById<TextView>(R.id.txtProfessionalismTitle)?.setText(R.string.dumpster_rate2)
                view?.findViewById<TextView>(R.id.txtWorkAgainTitle)?.setText(R.string.dumpster_rate3)
                view?.findViewById<TextView>(R.id.txtPaymentTitle)?.setText(R.string.dumpster_rate4)
                view?.findViewById<TextView>(R.id.txtClarityTitle)?.setText(R.string.dumpster_rate5)
            }
            else -> {

            }
        }
    }

    private fun getDumpsterInfo() {
        loadingHud = showProgressHUD(mContext)
        // The HUD is dismissed before the view check, so it goes away even when the view has
        // already been destroyed. The view check then stops any UI update on a view that no longer
        // exists.
        FDatabaseManager.getInstance().getDumpsterInformation(rent.dumpsterId) { dumpster, error ->
            loadingHud?.dismiss()
            if (view == null) return@getDumpsterInformation
            if (dumpster != null) {
                this@RateDumpeeFragment.dumpster = dumpster

                // A rent that already has a dumpee review id shows that review read-only.
                // Otherwise the empty form is revealed and the button is unlocked.
                if (null != rent.dumpeeReviewId) {
                    getReviewInformation(rent.dumpeeReviewId!!)
                } else {
                    view!!.findViewById<View>(R.id.viewRate).visibility = View.VISIBLE
                    view!!.findViewById<Button>(R.id.buttonWriteReview).apply {
                        isEnabled = true
                        alpha = 1.0f
                    }
                }
            } else {
                // When the dumpster cannot be loaded, the user is told and sent back, so the form
                // is never shown without a dumpster to submit against.
                Toast.makeText(mContext, "Can't get dumpster information", Toast.LENGTH_LONG).show()
                (mContext as BaseActivity).onBackPressed()
            }
        }
    }

    @SuppressLint("CheckResult")
    private fun getRentDumpeeUserInformation(userId: String) {
        // The dumpee card stays hidden until the user record arrives. The callback reaches the
        // fragment through a WeakReference, so a pending lookup does not hold the fragment, and
        // each access becomes a no-op once it has been collected.
        view!!.findViewById<ConstraintLayout>(R.id.viewDumpeeInfo).visibility = View.INVISIBLE
        val reference = WeakReference<RateDumpeeFragment>(this)
        FDatabaseManager.getInstance().getUserInformation(userId) {
            // The loading label is changed whether or not a user was found, so it no longer reads
            // as loading after the call returns.
            reference.get()?.view?.findViewById<TextView>(R.id.txtLoadingUserInfo)?.setText(R.string.dumpee)
            if (it != null && reference.get()?.view != null) {
                reference.get()?.dumpee = it
                reference.get()?.view?.findViewById<ConstraintLayout>(R.id.viewDumpeeInfo)?.visibility = View.VISIBLE
                val options = RequestOptions().apply {
                    centerCrop()
                    placeholder(R.mipmap.icon_avatar_placeholder)
                    error(R.mipmap.broken_image_black_48dp)
                }
                Glide.with(this)
                    .load(it.profilePhoto)
                    .apply(options)
                    .thumbnail(0.2f)
                    .into(view!!.findViewById<CircleImageView>(R.id.imageViewUserPhoto))
                reference.get()?.view?.findViewById<TextView>(R.id.txtDumpeeName)?.text = it.fullName()
                reference.get()?.view?.findViewById<TextView>(R.id.txtDumpeeEmail)?.text = it.email
                reference.get()?.view?.findViewById<TextView>(R.id.txtDumpeePhone)?.text = it.formattedPhoneNumber()
                // A user with no dumpeeRate shows 0. Otherwise the label uses two decimals, for
                // example 4.256 becomes "4.26", while the bar gets the raw value.
                val rate = it.dumpeeRate?.rate ?: 0f
                reference.get()?.view?.findViewById<TextView>(R.id.txtRate)?.text = String.format("%.2f", rate)
                reference.get()?.view?.findViewById<MaterialRatingBar>(R.id.rateBar)?.rating = rate
                // The status line depends on rent.reviewId, not on dumpeeReviewId, and names the
                // dumpee in either message.
                if (null == rent.reviewId) {
                    reference.get()?.view?.findViewById<TextView>(R.id.txtReviewStatus)?.text = getString(R.string.dumpee_not_rated_you, it.fullName())
                } else {
                    reference.get()?.view?.findViewById<TextView>(R.id.txtReviewStatus)?.text = getString(R.string.dumpee_rated_you, it.fullName())
                }
            }
            // Dismissing the shared HUD here as well covers the case where this lookup ends after
            // the dumpster lookup.
            reference.get()?.loadingHud?.dismiss()
        }
    }

    /**
     * Loads the stored review under the dumpee's id. On success it reveals the rating area, locks
     * every input, sets each bar from the review and sets each label by reading the value back
     * from its bar.
     */
    private fun getReviewInformation(reviewId: String) {
        val reference = WeakReference<RateDumpeeFragment>(this)
        FDatabaseManager.getInstance().getDumpeeReview(rent.dumpeeId, reviewId) { review, error ->
            if (null != review && reference.get()?.view != null) {
                reference.get()?.view?.findViewById<View>(R.id.viewRate)?.visibility = View.VISIBLE
                reference.get()?.disableFeedbackView()
                reference.get()?.view?.findViewById<Button>(R.id.buttonWriteReview)?.isEnabled = false
                reference.get()?.view?.findViewById<Button>(R.id.buttonWriteReview)?.alpha = 0.5f
                reference.get()?.view?.findViewById<MaterialRatingBar>(R.id.rateBarCommunication)?.rating = review.communication
                reference.get()?.view?.findViewById<TextView>(R.id.txtRateCommunication)?.text = String.format("%.1f", view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).rating)
                reference.get()?.view?.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism)?.rating = review.professionalism
                reference.get()?.view?.findViewById<TextView>(R.id.txtRateProfessionalism)?.text = String.format("%.1f", view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).rating)
                reference.get()?.view?.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain)?.rating = review.workAgain
                reference.get()?.view?.findViewById<TextView>(R.id.txtRateWorkAgain)?.text = String.format("%.1f", view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).rating)
                reference.get()?.view?.findViewById<MaterialRatingBar>(R.id.rateBarPayment)?.rating = review.paymentPromptness
                reference.get()?.view?.findViewById<TextView>(R.id.txtRatePayment)?.text = String.format("%.1f", view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).rating)
                reference.get()?.view?.findViewById<MaterialRatingBar>(R.id.rateBarClarity)?.rating = review.claritySpecification
                reference.get()?.view?.findViewById<TextView>(R.id.txtRateClarity)?.text = String.format("%.1f", view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).rating)
                reference.get()?.view?.findViewById<EditText>(R.id.edtComment)?.setText(review.comment)
            } else if (error != null) {
                reference.get()?.mContext?.let { Toast.makeText(it, error, Toast.LENGTH_LONG).show() }
            }
        }
    }

    /**
     * setIsIndicator(true) makes the bars display-only, so a stored review cannot be changed; the
     * comment box is disabled for the same reason.
     */
    private fun disableFeedbackView() {
        view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).setIsIndicator(true)
        view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).setIsIndicator(true)
        view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).setIsIndicator(true)
        view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).setIsIndicator(true)
        view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).setIsIndicator(true)
        view!!.findViewById<EditText>(R.id.edtComment).setEnabled(false)
    }

    private fun checkFeedback() {
        // Rejects the form only when all five bars are zero. If any one bar is set, for example
        // communication at 4 with the rest untouched, the form passes and the other four are sent
        // as 0.
        if (view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).rating == 0f                &&
            view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).rating == 0f        &&
            view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).rating == 0f               &&
            view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).rating == 0f            &&
            view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).rating == 0f) {
            Toast.makeText(mContext, R.string.select_your_mark, Toast.LENGTH_LONG).show()
        } else {
            // With no signed-in Firebase user, nothing happens and no message is shown.
            val currentFirebaseUser = FirebaseAuth.getInstance().currentUser
            if (null != currentFirebaseUser) {
                currentFirebaseUser.uid?.let { uid ->
                    val review = Review(uid, rent.dumpeeId, rent.dumpsterId, rent.key, view!!.findViewById<MaterialRatingBar>(R.id.rateBarCommunication).rating,
                        view!!.findViewById<MaterialRatingBar>(R.id.rateBarProfessionalism).rating,
                        view!!.findViewById<MaterialRatingBar>(R.id.rateBarWorkAgain).rating,
                        view!!.findViewById<MaterialRatingBar>(R.id.rateBarPayment).rating,
                        view!!.findViewById<MaterialRatingBar>(R.id.rateBarClarity).rating,
                        view!!.findViewById<EditText>(R.id.edtComment).text.toString())
                    // This HUD is local. Both it and a weak reference to the fragment are passed
                    // to the completion wrapper, which receives the result of completeAndReview.
                    val hud = showProgressHUD(mContext)
                    val reference = WeakReference<RateDumpeeFragment>(this)
                    FDatabaseManager.getInstance().completeAndReview(dumpster, rent.dumpeeId, review,
                        RateDumpeeFragmentCheckFeedbackClosure(hud, reference))
                }
            }
        }
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param rent The rent to rate the dumpee for.
         * @return A new instance of fragment RateDumpeeFragment.
         */
        @JvmStatic
        fun newInstance(rent: Rent) =
            RateDumpeeFragment().apply {
                // Rent is stored with putSerializable, so it must be Serializable, and onCreate
                // reads it back by the same key.
                arguments = Bundle().apply {
                    putSerializable(ARG_RENT, rent)
                }
            }

        /**
         * The one key shared by newInstance when writing the rent and onCreate when reading it.
         */
        private const val ARG_RENT = "rent"
    }
}
