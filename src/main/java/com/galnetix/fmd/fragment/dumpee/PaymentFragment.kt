/*
 * Shows a card entry form and a set of payment method buttons for renting a dumpster, and gets the
 * client token, dumpster and rent through its arguments bundle. newInstance stores the three
 * values under the ARG_ keys, and onCreate reads them back into lateinit fields, so the fragment
 * must be built through newInstance before those fields are read. onViewCreated sets up the
 * CardForm and hides it, and the credit card button switches between the form and the other
 * payment buttons. Submitting the form calls checkoutWithCard.
 */
package com.galnetix.fmd.fragment.dumpee

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import com.braintreepayments.cardform.OnCardFormSubmitListener
import com.braintreepayments.cardform.view.CardForm
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.fragment.BaseFragment
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.kaopiz.kprogresshud.KProgressHUD

class PaymentFragment : BaseFragment() {
    /**
     * Progress indicator returned by showProgressHUD when the card form is submitted; it stays
     * null until then.
     */
    private var paymentHud: KProgressHUD? = null
    private lateinit var dumpster: Dumpster
    private lateinit var rent: Rent
    private lateinit var clientToken: String
    /**
     * The three lateinit fields are set only when arguments is non-null, so reading any of them on
     * a fragment built without arguments throws.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The !! throws if nothing was stored under ARG_TOKEN.
            clientToken = it.getString(ARG_TOKEN)!!
            dumpster = it.getSerializable(ARG_DUMPSTER) as Dumpster
            rent = it.getSerializable(ARG_RENT) as Rent
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(com.galnetix.fmd.R.layout.fragment_payment, container, false)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Card number, expiry and CVV must be filled before the form can submit, postal code and
        // mobile number are not asked for, and the action button is labelled Pay.
        requireView().findViewById<CardForm>(R.id.cardForm).cardRequired(true)
            .expirationRequired(true)
            .cvvRequired(true)
            .postalCodeRequired(false)
            .mobileNumberRequired(false)
            .actionLabel("Pay")
            .setup(activity)
        requireView().findViewById<CardForm>(R.id.cardForm).setOnCardFormSubmitListener(object : OnCardFormSubmitListener {
            override fun onCardFormSubmit() {
                checkoutWithCard()
            }
        })
        // The form starts hidden, so the payment method buttons are what the user sees first.
        requireView().findViewById<CardForm>(R.id.cardForm).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.buttonCreditCard).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                // Each tap flips between two states: the form is shown with the PayPal, Venmo and
                // Google Pay buttons hidden, or the form is hidden with those buttons shown, so
                // only one group is visible at a time.
                if (requireView().findViewById<CardForm>(R.id.cardForm).visibility == View.GONE) {
                    requireView().findViewById<CardForm>(R.id.cardForm).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.buttonPaypal).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.buttonVenmo).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.buttonGooglePay).visibility = View.GONE
                } else {
                    requireView().findViewById<CardForm>(R.id.cardForm).visibility = View.GONE
                    requireView().findViewById<LinearLayout>(R.id.buttonPaypal).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.buttonVenmo).visibility = View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.buttonGooglePay).visibility = View.VISIBLE
                }
            }
        })
        requireView().findViewById<LinearLayout>(R.id.buttonVenmo).setOnClickListener { }
        requireView().findViewById<LinearLayout>(R.id.buttonVenmo).setOnClickListener { }
        // Cancel hands off to the hosting activity's back handling, and the cast throws if
        // mContext is not a BaseActivity.
        requireView().findViewById<TextView>(R.id.buttonCancel).setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {
                (mContext as BaseActivity).onBackPressed()
            }
        })
    }
    private fun checkoutWithCard(){
        paymentHud = showProgressHUD(mContext)
    }

    companion object {
        private const val ARG_TOKEN = "clientToken"
        private const val ARG_DUMPSTER = "dumpster"
        private const val ARG_RENT = "rent"
        @JvmStatic
        fun newInstance(clientToken: String, dumpster: Dumpster, rent: Rent) =
            PaymentFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_DUMPSTER, dumpster)
                    putSerializable(ARG_RENT, rent)
                    putSerializable(ARG_TOKEN, clientToken)
                }
            }
    }
}
