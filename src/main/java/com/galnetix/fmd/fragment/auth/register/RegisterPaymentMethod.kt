/*
 * Payment step of registration: the four option rows all lead to the same completion handler. That
 * handler hides the option list and the skip button, shows the find-dumpsters button and swaps the
 * description to a saved message. The find-dumpsters button then moves registerActivity on to the
 * dumpster size and waste type step.
 */
package com.galnetix.fmd.fragment.auth.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetix.fmd.R

class RegisterPaymentMethod : RegisterBaseFragment() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register_payment_method, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<LinearLayout>(R.id.button_credit_card).setOnClickListener {
            setupPaymentCreditCard()
        }
        requireView().findViewById<LinearLayout>(R.id.button_paypal).setOnClickListener {
            setupPaymentPaypal()
        }
        requireView().findViewById<LinearLayout>(R.id.button_venmo).setOnClickListener {
            setupPaymentVenmo()
        }
        requireView().findViewById<LinearLayout>(R.id.button_google_pay).setOnClickListener {
            setupPaymentGooglePay()
        }
        requireView().findViewById<TextView>(R.id.button_find_dumpsters).setOnClickListener {
            // registerActivity is nullable here, so the click does nothing when it is null.
            registerActivity?.gotoDumpsterSizeAndTypeSelectFragment()
        }
    }

    private fun setupPaymentCreditCard() {
        onCompletedPaymentSetup()
    }

    private fun setupPaymentPaypal() {
        onCompletedPaymentSetup()
    }

    private fun setupPaymentVenmo() {
        onCompletedPaymentSetup()
    }

    private fun setupPaymentGooglePay() {
        onCompletedPaymentSetup()
    }

    private fun onCompletedPaymentSetup() {
        // Hiding view_payment_options removes all four option rows at once, so no second option
        // can be picked after one completes.
        requireView().findViewById<LinearLayout>(R.id.view_payment_options).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.button_find_dumpsters).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.button_skip).visibility = View.GONE
        // The description switches to the payment_saved_successful string, which matches the
        // now-visible find-dumpsters button.
        requireView().findViewById<TextView>(R.id.txtPaymentSetupDescription).setText(R.string.payment_saved_successful)
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String): RegisterPaymentMethod {
            val fragment = RegisterPaymentMethod()
            // The empty Bundle makes the arguments check in onCreate see a non-null value.
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
