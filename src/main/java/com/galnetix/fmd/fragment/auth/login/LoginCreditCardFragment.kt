/*
 * Collects a payment card during sign-in, stores it on the current user and in the database, then
 * leaves the login flow. onViewCreated sets up the CardForm widget and sends both its submit
 * action and the Save button to updateCreditCard, so either path runs the same check and save.
 * updateCreditCard reads the form, needs a non-empty number and CVV, writes the card to
 * AppManager's current user and to FDatabaseManager, and from the success dialog's callback asks
 * the host activity to reset to the start fragment and open the main activity.
 */
package com.galnetix.fmd.fragment.auth.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import com.braintreepayments.cardform.view.CardForm
import com.galnetix.fmd.R
import com.galnetix.fmd.models.UserCreditCardModel
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.UserType

class LoginCreditCardFragment : AuthBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login_credit_card, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Card number, expiry and CVV are marked required while postal code and mobile number are
        // not, and setup(activity) comes last in the chain so it sees all these flags.
        requireView().findViewById<CardForm>(R.id.cardForm)
                .cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .actionLabel("Save")
                .setup(activity)

        requireView().findViewById<CardForm>(R.id.cardForm).setOnCardFormSubmitListener {
            updateCreditCard()
        }

        requireView().findViewById<Button>(R.id.btnSave)
                .setOnClickListener {
                    updateCreditCard()
                }

        // Only the checkbox label depends on the user type: DUMPEE gets the default-payment text
        // and every other type gets the withdraw wording. The safe call skips this if the layout
        // has no such checkbox.
        if (AppManager.getInstance().userType == UserType.DUMPEE) {
            requireView().findViewById<CheckBox>(R.id.checkDefaultPayment)?.setText(R.string.this_card_default)
        } else {
            requireView().findViewById<CheckBox>(R.id.checkDefaultPayment)?.setText(R.string.this_card_default_withdraw)
        }
    }

    private fun updateCreditCard() {
        val cardNumber = requireView().findViewById<CardForm>(R.id.cardForm).cardNumber
        val cvv = requireView().findViewById<CardForm>(R.id.cardForm).cvv
        // Joins month, a slash and year as the form returns them; for example, month 04 and year
        // 26 would give 04/26.
        val expirationData = requireView().findViewById<CardForm>(R.id.cardForm).expirationMonth + "/" + requireView().findViewById<CardForm>(R.id.cardForm).expirationYear
        // Only number and CVV are checked for emptiness here; if either is blank, a toast asks for
        // card info and nothing is saved.
        if (cardNumber.isNotEmpty() && cvv.isNotEmpty()) {
            // If the checkbox is missing, the card is stored as not default.
            val updatedCard = UserCreditCardModel(cardNumber, cvv, expirationData, issueName = null, isDefault = requireView().findViewById<CheckBox>(R.id.checkDefaultPayment)?.isChecked
                    ?: false)
            // The in-memory user is updated before the database call. If there is no current user,
            // this step is skipped but the database update still runs.
            AppManager.getInstance()?.currentUser?.creditCard = updatedCard
            FDatabaseManager.getInstance().updateUserCreditCard(updatedCard)
            requireView().findViewById<CardForm>(R.id.cardForm).clearFocus()

            // Throws if mContext is null. Navigation happens only inside the dialog callback, not
            // straight after saving.
            Global.showSimpleDialog(mContext ?: throw NullPointerException(), R.string.success, R.string.payment_saved_successful, R.string.ok) {
                loginActivity?.loadLoginStartFragment(false)
                loginActivity?.gotoMainActivity()
            }
        } else {
            Toast.makeText(mContext, R.string.please_input_card_info, Toast.LENGTH_LONG).show()
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): LoginCreditCardFragment {
            val fragment = LoginCreditCardFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
