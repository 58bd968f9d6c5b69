/*
 * Shows the current user's balance and stored card, saves a new card from a CardForm, and drives
 * Stripe token creation, account creation, verification status and withdrawals. onViewCreated
 * renders the user info, asks FDatabaseManager for the Stripe account status to pick a layout,
 * then wires the buttons. Saving a card either writes it through FDatabaseManager directly or
 * first tokenizes it with Stripe, whose callback then updates the account card or creates a
 * customer. A withdrawal runs processTransfer, then processTransferCustomer, then transfer, then
 * updateBalance, sharing the parsed amount field. A single lazily created withdrawHud is shown
 * before each async call and dismissed in its callback.
 */
package com.galnetix.fmd.fragment.common

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.braintreepayments.cardform.view.CardForm
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.activity.DumpsterMainActivity
import com.galnetix.fmd.fragment.BaseFragment
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.UserCreditCardModel
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.UserType
import com.galnetix.fmd.utils.stripeId
import com.kaopiz.kprogresshud.KProgressHUD
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token

import java.util.HashMap

import org.json.JSONObject

/**
 * Implements TokenCallback so that Stripe.createToken in processStripe reports back to this
 * fragment's onSuccess and onError.
 */
class AccountingFragment : BaseFragment(), TokenCallback {

    /**
     * Last parsed withdrawal amount. processTransfer sets it, and processTransferCustomer and
     * updateBalance read it after the async transfer returns. It is null when the entered text did
     * not parse.
     */
    private var amount: Float? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {

        }
    }

    override fun onResume() {
        super.onResume()

        (mContext as BaseActivity).showBackButton(false, getString(R.string.menu_accounting))
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_accounting, container, false)
    }

    /**
     * showUserInfo and retrieveStripeAccount both call requireView(), so they can run only here,
     * once the view exists, and not in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        showUserInfo()
        retrieveStripeAccount()

        // Card form
        val cardForm = view.findViewById<CardForm>(R.id.cardForm)
        cardForm.cardRequired(true)
                .expirationRequired(true)
                .cvvRequired(true)
                .postalCodeRequired(false)
                .mobileNumberRequired(false)
                .actionLabel("Save")
                .setup(activity)

        // For DUMPEE users this hides the balance, withdraw and card-error views. showUserInfo has
        // already run, so this overrides the txtErrorCard visibility it chose.
        if (AppManager.getInstance().userType == UserType.DUMPEE) {
            val balanceLayout = requireView().findViewById<LinearLayout>(R.id.balanceLayout)
            balanceLayout?.visibility = View.GONE
            val withDrawLayout = requireView().findViewById<LinearLayout>(R.id.withDrawLayout)
            withDrawLayout?.visibility = View.GONE
            val txtWithdrawMessage = requireView().findViewById<TextView>(R.id.txtWitdrawMessage)
            txtWithdrawMessage?.visibility = View.GONE

            val txtErrorCard = requireView().findViewById<TextView>(R.id.txtErrorCard)
            txtErrorCard?.visibility = View.GONE
        }
        val btnWithdraw = view.findViewById<Button>(R.id.btnWithdraw)
        btnWithdraw.setOnClickListener {
            processTransfer()
        }

        val btnSave = view.findViewById<Button>(R.id.btnSave)
        btnSave?.setOnClickListener {
            updateCreditCard()
        }

        // Keeps a "$" prefix in the amount field, because processTransfer drops the first
        // character before parsing. Typing "5" becomes "$5" and the cursor moves to the end. The
        // setText call fires afterTextChanged again, but that pass sees the prefix and does
        // nothing.
        view.findViewById<TextInputEditText>(R.id.edtAmount).addTextChangedListener(object : TextWatcher {
            @SuppressLint("SetTextI18n")
            override fun afterTextChanged(s: Editable?) {
                if (s != null && !s.startsWith("$")) {
                    view.findViewById<TextInputEditText>(R.id.edtAmount).setText("$" + s)
                    view.findViewById<TextInputEditText>(R.id.edtAmount)!!.setSelection(view.findViewById<TextInputEditText>(R.id.edtAmount)!!.text!!.length)
                }
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }
        })

        // Without a stripeAccount, this tokenizes the stored card if there is one, and onSuccess
        // then creates a customer. With an account, it goes straight to the verification screen.
        view.findViewById<Button>(R.id.btnVerifyStripeAccount).setOnClickListener {
            if (userInfo?.stripeAccount == null) {
                val card = buildCard()
                if (card != null) {
                    processStripe(card)
                }
            } else {
                gotoVerifyFragment()
            }
        }
    }

    private fun gotoVerifyFragment() {
        (activity as? DumpsterMainActivity)?.gotoVerifyFragment()
    }

    /**
     * For DUMPEE users it only hides the dividers. Otherwise, a user with a stripeAccount gets a
     * remote lookup whose legal_entity.verification.status picks the layout, and a user without
     * one gets the verify layout. Nothing happens when userInfo is null.
     */
    private fun retrieveStripeAccount() {
        if (AppManager.getInstance().userType == UserType.DUMPEE) {
            requireView().findViewById<View>(R.id.divider1).visibility = View.GONE
            requireView().findViewById<View>(R.id.divider3).visibility = View.GONE
        } else {
            userInfo?.let { model ->
                model.stripeAccount?.let {
                    withdrawHud.show()
                    FDatabaseManager.getInstance().retrieveStripeAccount(JSONObject().put("stripeId", model.stripeAccount)) { result, data ->
                        withdrawHud.dismiss()
                        // The callback can arrive after the view is destroyed. Returning here
                        // keeps the requireView() calls below from throwing IllegalStateException.
                        if (view == null) return@retrieveStripeAccount

                        if (result) {
                            // Safe casts turn a missing key or a different type into a null
                            // status. A null status matches no branch, so the only change is the
                            // hidden txtVerifyMessage.
                            val legal = data?.get("legal_entity") as? HashMap<*, *>
                            val verify = legal?.get("verification") as? HashMap<*, *>
                            val status = verify?.get("status") as? String
                            val txtVerifyMessage = requireView().findViewById<TextView>(R.id.txtVerifyMessage)
                            txtVerifyMessage.visibility = View.GONE
                            when (status) {
                                "unverified" -> {
                                    updateViewForVerify()
                                }

                                "pending" -> {
                                    //Check usercondition

                                    val userCondition = data?.get("tos_acceptance") as? HashMap<*, *>
                                    // A pending status counts as awaiting review only when
                                    // tos_acceptance holds both a Long date and a String ip.
                                    // Otherwise the user is shown the verify layout again.
                                    val date = userCondition?.get("date") as? Long
                                    val ip = userCondition?.get("ip") as? String

                                    if (date != null && ip != null) {
                                        updateViewPendingVerify()
                                    } else {
                                        updateViewForVerify()
                                    }
                                }

                                "verified" -> {

                                    // A verified account replaces the verify button with the
                                    // withdraw section and its message.
                                    requireView().findViewById<Button>(R.id.btnVerifyStripeAccount).visibility = View.GONE
                                    requireView().findViewById<LinearLayout>(R.id.withDrawLayout).visibility = View.VISIBLE
                                    requireView().findViewById<View>(R.id.divider1).visibility = View.VISIBLE

                                    requireView().findViewById<TextView>(R.id.txtWitdrawMessage).text = getString(R.string.withdraw_message)
                                    requireView().findViewById<TextView>(R.id.txtWitdrawMessage).visibility = View.VISIBLE

                                }
                            }
                        } else {
                            // A failed lookup is handled like an unverified account.
                            updateViewForVerify()
                        }
                    }
                } ?: run {
                    updateViewForVerify()
                }
            }
        }
    }

    /**
     * Leaves the verify button visible but disabled and grey, shows the waiting message, and hides
     * both the withdraw section and its message.
     */
    private fun updateViewPendingVerify() {
        requireView().findViewById<View>(R.id.divider1).visibility = View.GONE
        requireView().findViewById<Button>(R.id.btnVerifyStripeAccount).visibility = View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.withDrawLayout).visibility = View.GONE
        requireView().findViewById<Button>(R.id.btnVerifyStripeAccount).isEnabled = false
        requireView().findViewById<Button>(R.id.btnVerifyStripeAccount).setTextColor(Color.GRAY)
        requireView().findViewById<TextView>(R.id.txtVerifyMessage).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.txtWitdrawMessage).visibility = View.GONE
    }

    /**
     * Re-enables the verify button and switches the withdraw message to the verify wording. It
     * does not change that message's visibility.
     */
    private fun updateViewForVerify() {
        requireView().findViewById<View>(R.id.divider1).visibility = View.GONE
        requireView().findViewById<LinearLayout>(R.id.withDrawLayout).visibility = View.GONE
        requireView().findViewById<Button>(R.id.btnVerifyStripeAccount).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.btnVerifyStripeAccount).isEnabled = true
        requireView().findViewById<TextView>(R.id.txtWitdrawMessage).text = getString(R.string.withdraw_message_verify)
        requireView().findViewById<TextView>(R.id.txtVerifyMessage).visibility = View.GONE
    }

    /**
     * Checks the allowance and the entered amount, and requires a default card and a Stripe
     * account before handing off to processTransferCustomer. Each failed check stops with an error
     * dialog, a field error or a toast.
     */
    private fun processTransfer() {
        val amountString = requireView().findViewById<TextInputEditText>(R.id.edtAmount).text.toString()
        userInfo?.let {
            // Example: a currentValue of 11 gives an allowance of about 9.0. A null balance gives
            // 0, which is below MIN_VALUE, so the error dialog is shown.
            val allWithdraw = (it.balance?.currentValue ?: 0f) * 0.8181818f
            if (allWithdraw < MIN_VALUE) {
                mContext?.let {
                    Global.showErrorDialog(it, getString(R.string.withdraw_below, MIN_VALUE.toString()))
                }
                return
            }

            try {
                // substring(1) strips the "$" prefix. Empty text throws
                // StringIndexOutOfBoundsException and non-numeric text throws
                // NumberFormatException, and both leave amount null.
                amount = java.lang.Float.parseFloat(amountString.substring(startIndex = 1))
            } catch (exception: Exception) {
                amount = null
            }

            // The accepted range is MIN_VALUE through allWithdraw, inclusive. With the allowance
            // of about 9.0 above, 5 passes while 4.99 and 9.5 are rejected.
            if (amount == null || amount!! < MIN_VALUE || amount!! > allWithdraw) {
                requireView().findViewById<TextInputEditText>(R.id.edtAmount).error = getString(R.string.amount_withdraw)
                return
            }

            requireView().findViewById<TextInputEditText>(R.id.edtAmount).error = null

            // The HUD is shown before the checks below. Each branch that stops here dismisses it,
            // and transfer shows it again and dismisses it in its callback.
            withdrawHud.show()

            val creditCardModel = it.creditCard
            creditCardModel?.let {model ->
                if (model.isDefault) {
                    it.stripeAccount?.let {customer ->
                        processTransferCustomer(customer)
                    } ?: withdrawHud.dismiss()
                } else {
                    Toast.makeText(context, R.string.update_default_card, Toast.LENGTH_SHORT).show()
                    withdrawHud.dismiss()
                }
            } ?: withdrawHud.dismiss()

        }
    }

    /**
     * Builds the transfer payload with amount, customer and email. The amount key is omitted when
     * amount is null.
     */
    private fun processTransferCustomer(customer: String) {

        val jsonObject = JSONObject()
        amount?.apply {
            jsonObject.put("amount", this.toFloat())
        }
        jsonObject.put("customer", customer)
        userInfo?.let {
            jsonObject.put("email", it.email)
            transfer(jsonObject)
        }

    }

    /**
     * Builds a USD Stripe Card from the stored card model. Returns null when there is no user or
     * no stored card.
     */
    private fun buildCard(): Card? {
        userInfo?.let { userModel ->
            userModel.creditCard?.let {
                val card = Card(
                        it.number,
                        it.expireMonth,
                        it.expireYear,
                        it.cvv
                )

                card.currency = "USD"

                return card
            }
        }

        return null
    }

    /**
     * A missing card counts as invalid, so showUserInfo then shows the card error.
     */
    private fun checkCard(): Boolean {
        val card = buildCard()
        return card?.validateCard() ?: run { false }
    }

    /**
     * Refreshes the balance, card title, card error and withdraw section. It runs on view creation
     * and again after a card is saved or the balance changes.
     */
    @SuppressLint("SetTextI18n")
    private fun showUserInfo(){
        userInfo?.let {
            requireView().findViewById<TextView>(R.id.txtYourBalance)?.let {textView ->
                textView.text = "$"+(it.balance?.getBalanceString() ?: "0.00")
            }

            // Only the last four digits of the stored number go into the title.
            it.creditCard?.let { creditCard ->
                requireView().findViewById<TextView>(R.id.txtCardNumberTitle).text =
                        String.format(getString(R.string.your_card_number_is_ending_of), creditCard.number?.takeLast(4))
            } ?: run {
                requireView().findViewById<TextView>(R.id.txtCardNumberTitle).text =
                        getString(R.string.you_didnt_register_credit_card)
            }

            if (!checkCard()) {
                requireView().findViewById<TextView>(R.id.txtErrorCard)?.visibility = View.VISIBLE
            } else {
                requireView().findViewById<TextView>(R.id.txtErrorCard)?.visibility = View.GONE
            }

            // The withdraw section is shown only when the balance has a currentValue and the card
            // check left txtErrorCard hidden.
            it.balance?.let {balance ->
                balance.currentValue?.let {currentValue->

                    if(requireView().findViewById<TextView>(R.id.txtErrorCard)?.visibility == View.GONE){
                        requireView().findViewById<LinearLayout>(R.id.withDrawLayout)?.visibility = View.VISIBLE
                    } else {
                        requireView().findViewById<LinearLayout>(R.id.withDrawLayout)?.visibility = View.GONE
                    }

                }
            }
        }
    }

    /**
     * A DUMPSTER user with a stripeAccount has the new card tokenized, and onSuccess sends it
     * through updateAccountCard. Any other user has it saved only through
     * updateCreditCardFirebase. In both cases createCreditCardModel first stores the card locally
     * and refreshes the UI.
     */
    private fun updateCreditCard() {
        userInfo?.let {
            if (AppManager.getInstance().userType == UserType.DUMPSTER &&
                    it.stripeAccount != null) {

                val creditCardModel = createCreditCardModel()
                val card = Card(creditCardModel.number, creditCardModel.expireMonth, creditCardModel.expireYear, creditCardModel.cvv)
                card.currency = "USD"

                processStripe(card)
            } else {
                updateCreditCardFirebase()
            }
        }

    }

    private fun updateCreditCardFirebase() {
        val creditCardModel = createCreditCardModel()
        FDatabaseManager.getInstance().updateUserCreditCard(creditCardModel)
    }

    /**
     * Reads the CardForm and joins the expiry as month + "/" + year. As side effects, it assigns
     * the model to the current user, calls showUserInfo and clears the form's focus. A later call
     * reads the form again.
     */
    private fun createCreditCardModel(): UserCreditCardModel {
        val creditCardModel = UserCreditCardModel(requireView().findViewById<CardForm>(R.id.cardForm).cardNumber, requireView().findViewById<CardForm>(R.id.cardForm).cvv,
                requireView().findViewById<CardForm>(R.id.cardForm).expirationMonth + "/" + requireView().findViewById<CardForm>(R.id.cardForm).expirationYear,
                null, true)
        AppManager.getInstance().currentUser?.creditCard = creditCardModel

        showUserInfo()

        requireView().findViewById<CardForm>(R.id.cardForm).clearFocus()

        return creditCardModel
    }

    /**
     * A successful update then persists the card through updateCreditCardFirebase. A failure shows
     * the returned error text.
     */
    private fun updateAccountCard(jsonObject: JSONObject) {

        withdrawHud.show()

        FDatabaseManager.getInstance().updateAccountCard(jsonObject) { result: Boolean, error: String? ->
            withdrawHud.dismiss()

            if (result) {
                updateCreditCardFirebase()
            } else {
                Toast.makeText(mContext, error.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * With an existing stripeAccount, sends accountid plus token to updateAccountCard. Otherwise
     * it creates a custom US account in USD for the user's email. A null token just leaves out the
     * "token" key.
     */
    override fun onSuccess(token: Token?) {
        withdrawHud.dismiss()

        val params = JSONObject()
        userInfo?.let {
            if (it.stripeAccount != null) {
                val data = JSONObject()
                data.put("accountid", it.stripeAccount)
                token?.let {
                    data.put("token", it.id)
                }
                updateAccountCard(data)
            } else {
                params.put("email", it.email)
                token?.let {
                    params.put("token", it.id)
                }
                params.put("type", "custom")
                params.put("country", "US")
                params.put("currency", "USD")

                createCustomer(params)
            }
        }
    }

    /**
     * Token creation failures only dismiss the HUD and show the exception message.
     */
    override fun onError(error: Exception?) {
        withdrawHud.dismiss()
        Toast.makeText(mContext, error?.message, Toast.LENGTH_LONG).show()
    }

    /**
     * The publishable key comes from the string resource returned by stripeId(). mContext!! throws
     * if the fragment has no context.
     */
    private fun processStripe(card: Card){
        withdrawHud.show()
        val stripe = Stripe(mContext!!, getString(stripeId()))
        stripe.createToken(card, this)
    }

    /**
     * On success, shows a confirmation and applies the withdrawal locally through updateBalance.
     * On failure, the returned data is both logged and shown.
     */
    private fun transfer(params: JSONObject) {
        withdrawHud.show()
        FDatabaseManager.getInstance().transfer(params) { result: Boolean, data: Any? ->
            withdrawHud.dismiss()
            if (result) {
                Toast.makeText(mContext, R.string.transfer, Toast.LENGTH_LONG).show()
                updateBalance()
            } else {

                Log.e("Accounting", data.toString())
                Toast.makeText(mContext, data.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Example: after withdrawing 9, currentValue drops by about 11 (9 × 1.2222222) and allwithDraw
     * rises by the same amount. The model is then pushed through FDatabaseManager.updateBalance
     * and the UI is refreshed.
     */
    private fun updateBalance() {
        userInfo?.let {
            it.balance?.let { balanceModel ->
                amount?.let { oldAmount ->
                    val tempMount = oldAmount.toFloat() * 1.2222222f
                    balanceModel.currentValue = balanceModel.currentValue?.minus(tempMount)
                    balanceModel.allwithDraw = balanceModel.allwithDraw?.plus(tempMount)
                    FDatabaseManager.getInstance().updateBalance(balanceModel)
                    showUserInfo()
                }
            }
        }
    }

    /**
     * On success, the returned value is stored as the current user's stripeAccount and the user is
     * sent to the verification screen.
     */
    private fun createCustomer(params: JSONObject) {
        withdrawHud.show()
        FDatabaseManager.getInstance().createCustomer(params) { result: Boolean, data: Any? ->
            withdrawHud.dismiss()

            if (result) {
                AppManager.getInstance().currentUser?.stripeAccount = data as String
                gotoVerifyFragment()
            } else {
                Toast.makeText(mContext, data.toString(), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Resolved once by lazy on first access, then cached for the life of the fragment instance.
     */
    private val userInfo: CustomUser? by lazy(AccountingFragmentUserInfoInitializerClosure)

    /**
     * One HUD, created from mContext on first use and shared by every async call in this fragment.
     */
    private val withdrawHud: KProgressHUD by lazy { showProgressHUD(mContext) }
    companion object {
        /**
         * Used both as the minimum withdrawal and as the minimum allowance needed to withdraw at
         * all.
         */
        private const val MIN_VALUE = 5f
        @JvmStatic
        fun newInstance(): AccountingFragment {
            return AccountingFragment().apply {
                arguments = Bundle().apply {

                }
            }
        }
    }
}
