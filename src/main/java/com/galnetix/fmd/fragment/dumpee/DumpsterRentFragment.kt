/*
 * Lets a user rent a dumpster: pick a size on a half-yard slider, tick accepted waste types,
 * attach up to five photos, pay, then store the rent and upload the photos. Control runs from the
 * rent button through validation, a confirmation dialog and a payment chooser into either Google
 * Pay, whose result comes back through onActivityResult, or Stripe, whose token comes back through
 * the TokenCallback methods. Both paths build the same JSON charge body and send it through
 * stripeCheckout. A successful charge sets isReleased and calls createRent, which writes the Rent
 * and then walks the photo list with uploadImages before showing a success dialog. The
 * isProcessingRent flag, the two cached dialogs and paymentHud are shared state across these
 * steps.
 */
package com.galnetix.fmd.fragment.dumpee

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.AppCompatCheckBox
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.MaterialDialog
import com.braintreepayments.cardform.view.CardForm
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.CardRequirements
import com.google.android.gms.wallet.IsReadyToPayRequest
import com.google.android.gms.wallet.PaymentData
import com.google.android.gms.wallet.PaymentDataRequest
import com.google.android.gms.wallet.PaymentMethodTokenizationParameters
import com.google.android.gms.wallet.PaymentsClient
import com.google.android.gms.wallet.TransactionInfo
import com.google.android.gms.wallet.Wallet
import com.google.android.gms.wallet.WalletConstants
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.activity.DumpeeMainActivity
import com.galnetix.fmd.adapter.dumpster.DumpsterImagesAdapter
import com.galnetix.fmd.custom.ExpandableHeightGridView
import com.galnetix.fmd.custom.isHttpURL
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.utils.AlertType
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.FStorageManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.isNFCAvailable
import com.galnetix.fmd.utils.stripeId
import com.kaopiz.kprogresshud.KProgressHUD
import com.stripe.android.Stripe
import com.stripe.android.TokenCallback
import com.stripe.android.model.Card
import com.stripe.android.model.Token

import java.util.Arrays
import java.util.Date
import java.util.Locale
import java.lang.ref.WeakReference

import org.json.JSONObject

/**
 * Acts as its own Stripe TokenCallback, so processStripe passes `this` to Stripe and card tokens
 * arrive in onSuccess or onError.
 */
class DumpsterRentFragment : DumpeeBaseFragment(), TokenCallback {
    /**
     * Assigned only from the fragment arguments in onCreate; reading it when newInstance was not
     * used and no arguments exist throws.
     */
    private lateinit var dumpster: Dumpster
    private var paymentDialog: MaterialDialog? = null

    /**
     * Keeps two payments from starting at once: set when a payment button is tapped, cleared by
     * the charge callback, by onError, or by the card dialog's cancel button.
     */
    private var isProcessingRent = false
    /**
     * Becomes true once a charge succeeds, so a later tap on the rent button, for example after
     * createRent failed, goes straight to createRent without charging again.
     */
    private var isReleased = false

    var stripeDialog: MaterialDialog? = null
    var paymentHud: KProgressHUD? = null

    companion object {

        private const val ARG_PARAM1 = "dumpster"

        /**
         * Request code given to AutoResolveHelper so the Google Pay result can be told apart from
         * image picker results in onActivityResult.
         */
        private const val LOAD_PAYMENT_DATA_REQUEST_CODE = 305

        @JvmStatic
        fun newInstance(dumpster: Dumpster) =
            DumpsterRentFragment().apply {
                // The Dumpster travels in the arguments bundle as a Serializable, so it has to
                // stay Serializable to be restored in onCreate.
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, dumpster)
                }
            }
    }

    private var selectedImages: MutableList<Image> = mutableListOf()

    private lateinit var imageAdapter: DumpsterImagesAdapter
    /**
     * Price per cubic yard used for the shown budget, the charged amount and the stored Rent;
     * stays 30 unless the dumpster has a unit price.
     */
    var pricePerYrd: Float = 30f
    val originalPrice: Float by lazy { dumpster.unitPrice ?: 30F }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            dumpster = it.getSerializable(ARG_PARAM1) as Dumpster
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rent_dumpeter, container, false)
    }

    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(true, getString(R.string.rent_dumpster))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val weakThis = WeakReference(this)

        imageAdapter = DumpsterImagesAdapter(mContext!!, emptyList())

        imageAdapter.clickListener = object : DumpsterImagesAdapter.DumpsterImagesListener {
            override fun onRemove(position: Int) {
                // The range check stops a stale callback from removing a position the list no
                // longer has; after removal the adapter receives the whole path list again.
                if (position in 0 until selectedImages.size) {
                    weakThis.get()?.selectedImages?.removeAt(position)
                    weakThis.get()?.apply {
                        weakThis.get()?.imageAdapter?.replaceImagesWith(selectedImages.map { it.path })
                    }
                }
            }

            override fun onSelectItem(position: Int, imageUrl: String?) {
                // Positions past the selected images belong to the add-photo cell enabled by
                // isShowAddPhotoCell, so they open the picker instead of the preview.
                if (position < selectedImages.size) {
                    weakThis.get()?.apply {
                        weakThis.get()?.previewPhotos(ArrayList<String>(selectedImages.map { it.path }))
                    }
                } else {
                    weakThis.get()?.openImagePicker()
                }
            }
        }

        // The price is replaced by priceForDumpee() only when the dumpster has a unit price; with
        // none, the default of 30 is kept.
        this.dumpster.unitPrice?.toFloat()?.let { value ->
            pricePerYrd = this.dumpster.priceForDumpee()
        }

        imageAdapter.isShowAddPhotoCell = true

        requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewImages).apply {
            this.adapter = imageAdapter
        }
        requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewImages)
            .isExpanded = true
        val size = dumpster.availableSize

        requireView().findViewById<TextView>(R.id.txtDumpsterSize).text = size.toString()
        // The slider works in half-yard steps: progress p means 0.5 + p/2 yards, so a max of
        // 2*size-1 reaches the full available size. For size 4.0 the max is 7, progress 7 gives
        // 4.0 and progress 0 gives 0.5. The slider starts at its max.
        requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).max = (2 * size).toInt() - 1
        requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).progress =
            (2 * size).toInt() - 1
        requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize)
            .setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar?,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    weakThis.get()?.run {
                        requireView().findViewById<TextView>(R.id.txtDumpsterSize)?.apply {
                            // Example: progress 3 shows 2.0 yards and, at 30 per yard, a budget of
                            // $60.00.
                            text = String.format("%.1f", 0.5f + progress / 2f)
                        }
                    }
                    weakThis.get()?.run {
                        requireView().findViewById<TextView>(R.id.txtBudget)?.apply {
                            text = String.format("$%.2f", (0.5f + progress / 2f) * pricePerYrd)
                        }
                    }
                }

                override fun onStartTrackingTouch(seekBar: SeekBar?) {

                }

                override fun onStopTrackingTouch(seekBar: SeekBar?) {

                }
            })
        requireView().findViewById<TextView>(R.id.txtDumpsterBudget).text = String.format(
                getString(R.string.format_yrd_price),
                pricePerYrd
        )
        // The first budget matches the slider starting at its max: the full available size times
        // the price per yard.
        requireView().findViewById<TextView>(R.id.txtBudget).text =
            String.format("$%.2f", size * pricePerYrd)

        // Assign checkbox
        dumpster.type?.apply {
            // Only the waste types accepted by the dumpster can be selected
            val binder = DumpsterRentFragmentOnViewCreatedWasteTypeCheckboxClosure(this)
            requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeHousehold)
                .run { binder.invoke("Household", this) }
            requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeYard)
                .run { binder.invoke("Yard", this) }
            requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeConstruction)
                .run { binder.invoke("Construction", this) }
            requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeConcrete)
                .run { binder.invoke("Concrete", this) }
            requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeMetal)
                .run { binder.invoke("Metal", this) }
        }

        requireView().findViewById<Button>(R.id.buttonRent).setOnClickListener(View.OnClickListener {
            rentDumpster()
        })

        val textInfoRent = view.findViewById<TextView>(R.id.questionText)
        textInfoRent?.setOnClickListener(View.OnClickListener {
            context?.let { mContext ->
                Global.showDialog(
                        mContext,
                        R.string.rent_info_title, R.string.rent_info_message, R.string.ok, null,
                        {},
                        null, AlertType.INFO
                )
            }
        })

        // Starts the asynchronous Google Pay check; until it completes, flagPaymentMethods stays
        // null and the chooser hides the Google Pay button.
        isReadyToPay()
    }

    /**
     * The positive button opens the payment chooser; dismissing the dialog leaves the rent
     * unstarted.
     */
    private fun showDialogConfirmPay() {
        context?.let { mContext ->
            Global.showDialog(mContext,
                    R.string.popup_confirm_title, R.string.popup_confirm_text, R.string.ok, null,
                    {
                        openPaymentDialog()
                    },
                    null, AlertType.WARNING
            )
        }
    }


    /**
     * The origin list holds only local picks, so the picker preselects them; remote images with
     * http URLs are kept apart and merged back in onActivityResult.
     */
    private fun openImagePicker() {
        ImagePicker
                .create(this)
                .toolbarArrowColor(Color.BLACK)
                .limit(5)
                .showCamera(true)
                .origin(ArrayList(selectedImages.filter { !it.path.isHttpURL() }))
                .enableLog(true)
                .toolbarArrowColor(Color.WHITE)
                .theme(R.style.ImagePickerTheme)
                .start()
    }

    private fun rentDumpster() {
        // Checks run in order, at least one photo and then at least one waste type; each failure
        // shows a toast and returns before any payment starts.
        if (selectedImages.isEmpty()) {
            Toast.makeText(
                    mContext,
                    R.string.select_at_least_one_picture,
                    Toast.LENGTH_LONG
            ).show()
            return
        }
        if (
                !requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeHousehold).isChecked &&
                !requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeYard).isChecked &&
                !requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeConstruction)
                    .isChecked &&
                !requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeConcrete)
                    .isChecked &&
                !requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeMetal).isChecked
        ) {
            Toast.makeText(
                    mContext,
                    R.string.select_waste_types,
                    Toast.LENGTH_LONG
            ).show()
            return
        }
        if (isReleased) {
            createRent()
        } else {
            showDialogConfirmPay()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            //PAYMENT
            LOAD_PAYMENT_DATA_REQUEST_CODE -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        data?.run {
                            // The Google Pay result is turned into the same JSON charge body as
                            // the Stripe path and sent through stripeCheckout.
                            PaymentData.getFromIntent(this)?.run {
                                val result = processPaymentData(this)
                                stripeCheckout(result)
                            }
                        }
                    }
                    Activity.RESULT_CANCELED -> {

                    }
                    AutoResolveHelper.RESULT_ERROR -> {
                        // On an error result the status message read from the returned intent is
                        // shown in a toast.
                        val status = AutoResolveHelper.getStatusFromIntent(data)
                        Global.showToast(
                                activity!!,
                                "Token is ${status?.statusMessage}",
                                false
                        )
                    }
                }
            }
            else -> {
                // Handle any other startActivityForResult calls you may have made.
                if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
                    // Keeps only images that are remote URLs and replaces every local pick with
                    // the picker's new selection, so an image deselected in the picker drops out;
                    // the grid is then refreshed.
                    this.selectedImages =
                            this.selectedImages.filter { it.path.isHttpURL() }.toMutableList()
                    val images = ImagePicker.getImages(data)
                    this.selectedImages.addAll(images)
                    (requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewImages).adapter as DumpsterImagesAdapter).replaceImagesWith(
                            selectedImages.map { it.path })
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun getMoney(): String {
        val seekbar = requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize)
        val size = (1 + seekbar.progress) / 2f
        return String.format("%.2f", originalPrice * size)
    }

    /**
     * Amount that is charged: (1 + progress) / 2 yards times pricePerYrd with two decimals, which
     * equals the slider's 0.5 + progress/2; progress 3 at 30 per yard gives "60.00".
     */
    private fun getMoneyPay(): String {
        val seekbar = requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize)
        val size = (1 + seekbar.progress) / 2f
        return String.format("%.2f", pricePerYrd * size)
    }


    /*
    PAYMENT
     */

    /* PAY WITH GOOGLE PAY */
    private val paymentsClient: PaymentsClient by lazy {
        // Built on first use with the Google Pay test environment from WalletOptions.
        Wallet.getPaymentsClient(
                activity!!,
                Wallet.WalletOptions.Builder()
                        .setEnvironment(WalletConstants.ENVIRONMENT_TEST)
                        .build()
        )
    }

    /**
     * Null until isReadyToPay reports true; it then holds the card method and, with NFC, the
     * tokenized-card method too. Read by showHideGPay and createPaymentDataRequest.
     */
    private var flagPaymentMethods: ArrayList<Int>? = null

    private fun isReadyToPay() {
        val isReadyToPayRequest = IsReadyToPayRequest.newBuilder()
                .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_CARD)
                .addAllowedPaymentMethod(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
                .build()
        val task = paymentsClient.isReadyToPay(isReadyToPayRequest)
        task.addOnCompleteListener { task ->
            val result = task.getResult(ApiException::class.java)
            // With NFC both card and tokenized card are allowed, without it only card; a false
            // result leaves the list null, which hides Google Pay.
            if (result) {
                flagPaymentMethods = arrayListOf()
                if (isNFCAvailable(mContext!!)) {
                    flagPaymentMethods?.add(WalletConstants.PAYMENT_METHOD_CARD)
                    flagPaymentMethods?.add(WalletConstants.PAYMENT_METHOD_TOKENIZED_CARD)
                } else {
                    flagPaymentMethods?.add(WalletConstants.PAYMENT_METHOD_CARD)
                }
            }
        }
    }

    /**
     * Makes Google Pay return a Stripe token through the payment gateway, which processPaymentData
     * later parses with Token.fromString.
     */
    private fun createTokenizationParameters(): PaymentMethodTokenizationParameters {
        // Create a tokenization parameters object with the gateway set to 'stripe'
        // and the current publishable API key.
        return PaymentMethodTokenizationParameters.newBuilder()
                .setPaymentMethodTokenizationType(WalletConstants.PAYMENT_METHOD_TOKENIZATION_TYPE_PAYMENT_GATEWAY)
                .addParameter("gateway", "stripe")
                .addParameter("stripe:publishableKey", getString(stripeId()))
                .addParameter("stripe:version", "2018-09-24")
                .build()
    }

    private fun createPaymentDataRequest(): PaymentDataRequest {
        // The toast shows the same amount that is set as the final total price below.
        Toast.makeText(mContext!!, "price ${getMoneyPay()}", Toast.LENGTH_LONG).show()
        // Create the payment data request.
        val request = PaymentDataRequest.newBuilder()
                .setTransactionInfo(
                        TransactionInfo.newBuilder()
                                .setTotalPriceStatus(WalletConstants.TOTAL_PRICE_STATUS_FINAL)
                                .setTotalPrice(getMoneyPay())
                                .setCurrencyCode("USD")
                                .build())
                // Indicate the PayWithGoogle API needs to return a CARD.
                .setCardRequirements(
                        CardRequirements.newBuilder()
                                .addAllowedCardNetworks(
                                        Arrays.asList(
                                                WalletConstants.CARD_NETWORK_AMEX,
                                                WalletConstants.CARD_NETWORK_DISCOVER,
                                                WalletConstants.CARD_NETWORK_VISA,
                                                WalletConstants.CARD_NETWORK_MASTERCARD))
                                .build())

        // When the list is null, no allowed payment method is added to the request.
        flagPaymentMethods?.forEach {
            request.addAllowedPaymentMethod(it)
        }

        return request.apply {
            setPaymentMethodTokenizationParameters(createTokenizationParameters())
        }.build()
    }

    /**
     * paymentHud is shown here and dismissed in the charge callback; the Google Pay sheet's result
     * is delivered with LOAD_PAYMENT_DATA_REQUEST_CODE and handled in onActivityResult.
     */
    private fun processGpay() {
        val request = createPaymentDataRequest()
        paymentHud?.show()
        val task = paymentsClient.loadPaymentData(request)
        AutoResolveHelper.resolveTask(task, activity!!, LOAD_PAYMENT_DATA_REQUEST_CODE)

    }

    /* PAY WITH STRIPE */
    private fun buildCard(): Card? {
        // Returns a card only when the current user has a credit card marked default that passes
        // validateCard. A non-default card shows the notdefaultpayment snackbar, an invalid one
        // shows credit_card_error; those cases, and no user or no card, give null, and the caller
        // then opens the manual card dialog.
        var card: Card? = null
        AppManager.getInstance().currentUser?.apply {
            if (this.creditCard != null && this.creditCard?.isDefault == true) {
                this.creditCard?.apply {
                    card = Card(
                            this.number!!,
                            this.expireMonth!!,
                            this.expireYear!!,
                            this.cvv
                    )
                    card?.apply {
                        if (this.validateCard()) {
                        } else {
                            view?.apply {
                                Snackbar.make(this, R.string.credit_card_error, Snackbar.LENGTH_LONG)
                                        .show()
                            }
                            card = null
                        }
                    }
                }
            } else if (this.creditCard != null) {
                view?.apply {
                    Snackbar.make(this, R.string.notdefaultpayment, Snackbar.LENGTH_LONG).show()
                }
            }
        }
        return card
    }

    /**
     * Asynchronous: the token comes back to this fragment's onSuccess or onError.
     */
    fun processStripe(card: Card) {
        val publishableKey = getString(stripeId())
        Stripe(mContext!!, publishableKey).createToken(
                card,
                this
        )
    }

    /**
     * Turns the token into the charge body and sends it through stripeCheckout.
     */
    override fun onSuccess(token: Token?) {
        token?.let {
            val result = processStripeResult(it)
            result?.let { paymentRequest ->
                stripeCheckout(paymentRequest)
            }
        }
    }

    /**
     * Shows the error message, clears the in-progress flag and hides the payment HUD so the user
     * can choose a payment again.
     */
    override fun onError(error: Exception?) {
        view?.apply {
            error?.message?.let {
                Snackbar.make(
                        this,
                        it, Snackbar.LENGTH_LONG
                )
                        .show()
            }
            isProcessingRent = false
        }
        paymentHud?.dismiss()
    }

    /**
     * The callback dismisses the HUD and clears isProcessingRent in both outcomes. On failure
     * isReleased stays false, so the next rent tap asks for payment again.
     */
    private fun stripeCheckout(params: JSONObject) {
        FDatabaseManager.getInstance().charge(params) { result, error ->
            paymentHud?.dismiss()
            if (result) {
                isReleased = true
                createRent()
            } else {
                Toast.makeText(mContext, error.toString(), Toast.LENGTH_LONG).show()
            }
            isProcessingRent = false
        }
    }

    /**
     * Builds the charge body: amount, dumpster key, owner id, token id, and a paymentNonce with
     * type "stripe", card type and last four digits. The address strings stay null when the card
     * has no first address line.
     */
    private fun processStripeResult(token: Token): JSONObject? {
        val paymentRequest = JSONObject()
        paymentRequest.put("amount", getMoneyPay())
        paymentRequest.put("dumpsterId", dumpster.key)
        paymentRequest.put("dumpsterUserId", dumpster.userId)

        val paymentNonce = JSONObject()
        paymentNonce.put("type", "stripe")

        val billingAddress = when (token.card.addressLine1 != null) {
            true -> {
                "${token.card.addressLine1},  ${token.card.addressCity} , ${token.card.addressState} ${token.card.addressZip}, ${token.card.addressCountry}"
            }
            false -> {
                null
            }
        }
        val shippingAddress = when (token.card.addressLine1 != null) {
            true -> {
                "${token.card.addressLine1},  ${token.card.addressCity} , ${token.card.addressState} ${token.card.addressZip}, ${token.card.addressCountry}"
            }
            false -> {
                null
            }
        }
        paymentNonce.put("billingAddress", billingAddress)
        paymentNonce.put("shippingAddress", shippingAddress)
        paymentNonce.put("cardType", token.card.type)
        paymentNonce.put("lastFour", token.card.last4)

        paymentRequest.put("paymentNonce", paymentNonce)
        paymentRequest.put("token", token.id)

        return paymentRequest
    }

    // PayMethode Result ----------------------------------------------

    private fun processPaymentData(paymentData: PaymentData): JSONObject {
        // Same JSON shape as processStripeResult but with type "googlePay"; the token id comes
        // from parsing the Google Pay payment token as a Stripe token and is null when parsing
        // gives no token.
        val paymentRequest = JSONObject()
        paymentRequest.put("amount", getMoneyPay())
        paymentRequest.put("dumpsterId", dumpster.key)
        paymentRequest.put("dumpsterUserId", dumpster.userId)

        val paymentNonce = JSONObject()

        val paymentInformation = paymentData.cardInfo
        val shippingAddress = paymentData.shippingAddress

        val paymentMethodToken = paymentData.paymentMethodToken
        val stripeToken = Token.fromString(paymentMethodToken?.token)


        paymentNonce.put("type", "googlePay")


        paymentNonce.put("billingAddress", "${paymentInformation.billingAddress}")
        paymentNonce.put("shippingAddress", "$shippingAddress")
        paymentNonce.put("cardType", paymentInformation.cardNetwork)
        paymentNonce.put("lastFour", paymentInformation.cardDetails)

        paymentRequest.put("paymentNonce", paymentNonce)
        paymentRequest.put("token", stripeToken?.id)

        return paymentRequest
    }

    /* PAYMENT DIALOG */
    private fun openPaymentDialog() {
        // A null dialog means none exists, since the dismiss listener clears the field; in that
        // case the HUD and dialog are built and wired. An existing hidden dialog is reshown after
        // the Google Pay button is checked again.
        if (paymentDialog == null) {
            // The HUD is created here and hidden at once; processGpay shows it later.
            paymentHud = showProgressHUD(mContext)
            paymentHud?.dismiss()
            mContext?.let { mContext ->
                paymentDialog =
                        MaterialDialog.Builder(mContext)
                                .customView(R.layout.choosepayment_dialog, false)
                                .dismissListener(object : DialogInterface.OnDismissListener {
                                    override fun onDismiss(dialog: DialogInterface?) {
                                        paymentDialog = null
                                    }
                                })
                                .build()
                // Shows the dialog only while the hosting activity is not finishing.
                if (!activity!!.isFinishing) {
                    paymentDialog?.show()
                }
            }
            paymentDialog?.customView?.apply {
                showHideGPay(findViewById<ImageView>(R.id.btnPay)!!)

                this.findViewById<ImageView>(R.id.btnPay)?.setOnClickListener(View.OnClickListener {
                    // Each payment button checks and sets isProcessingRent before acting, so extra
                    // taps while a payment runs do nothing.
                    if (isProcessingRent == false) {
                        isProcessingRent = true
                        processGpay()
                        paymentDialog?.dismiss()
                    }
                })
                this.findViewById<ImageView>(R.id.btnStripe)?.setOnClickListener(View.OnClickListener {
                    if (isProcessingRent == false) {
                        isProcessingRent = true
                        // Without a usable stored default card, the manual card-entry dialog opens
                        // instead of a charge.
                        val card = buildCard()
                        card?.apply {
                            processStripe(card)
                            paymentDialog?.dismiss()
                        } ?: run {
                            openStripeDialog()
                            paymentDialog?.dismiss()
                        }

                    }
                })
            }
        } else {
            if (paymentDialog?.isShowing == false) {
                paymentDialog?.apply {
                    paymentDialog?.customView?.findViewById<ImageView>(R.id.btnPay)
                        ?.let { gPayView ->
                            showHideGPay(gPayView)
                        }
                    paymentDialog?.show()
                }
            }
        }
    }

    // SHOW OR HIDE GPAY OPTION
    private fun showHideGPay(gPayView: ImageView) {
        // Visible only when flagPaymentMethods holds at least one method; a null or empty list
        // hides the button.
        flagPaymentMethods?.apply {
            when (this.size > 0) {
                true -> {
                    gPayView.visibility = View.VISIBLE
                }
                false -> {
                    gPayView.visibility = View.GONE
                }
            }
        }
        if (flagPaymentMethods == null) {
            gPayView.visibility = View.GONE
        }
    }

    /* STRIPE DIALOG INPUT CARD INFO  */
    private fun openStripeDialog() {
        // Cached like the payment dialog: built when the field is null (cleared on dismiss),
        // otherwise reshown if hidden.
        if (stripeDialog == null) {
            mContext?.let { mContext ->
                stripeDialog = MaterialDialog.Builder(mContext)
                        .dismissListener(object : DialogInterface.OnDismissListener {

                            override fun onDismiss(dialog: DialogInterface?) {
                                stripeDialog = null
                            }

                        })
                        .customView(R.layout.stripe_dialog, false)
                        .build()
                stripeDialog?.show()
            }
            stripeDialog?.customView?.apply {
                val cardForm = this.findViewById<CardForm>(R.id.cardForm).apply {
                    this.cardRequired(true)
                            .expirationRequired(true)
                            .cvvRequired(true)
                            .setup(activity)
                }
                this.findViewById<Button>(R.id.buttonOk)
                        .setOnClickListener(View.OnClickListener {
                            // A valid form is passed to the click closure; an invalid one calls
                            // validate() so the form shows its field errors.
                            if (cardForm.isValid) {
                                DumpsterRentFragmentOpenStripeDialogOkClickClosure(cardForm, this@DumpsterRentFragment).onClick(it)
                            } else {
                                cardForm.validate()
                            }
                        })

                this.findViewById<Button>(R.id.buttonCancel).setOnClickListener(View.OnClickListener {
                    // Cancelling releases the in-progress flag so a payment can be chosen again.
                    isProcessingRent = false
                    stripeDialog?.dismiss()
                })
            }
        } else {
            if (stripeDialog?.isShowing == false) {
                stripeDialog?.show()
            }
        }
    }

    /* END PAYMENT */

    fun uploadImages(
            rentId: String,
            userId: String,
            index: Int,
            hud: KProgressHUD
    ) {
        // Walks selectedImages by index: images that are remote URLs are skipped through a
        // recursive call, local ones are uploaded under the current time in milliseconds, and the
        // HUD label shows the position, such as "2/3" for the second of three.
        if (index < selectedImages.size) {
            if (selectedImages[index].path.isHttpURL()) {
                uploadImages(rentId, userId, index + 1, hud)
            } else {
                val time = Date().time.toString()
                val weakThis = WeakReference(this)
                try {
                    FStorageManager.getInstance().uploadRentImage(
                            selectedImages[index].path,
                            rentId,
                            userId,
                            time,
                            { progress ->
                                hud.setLabel("${index + 1}/${selectedImages.size}")
                                DumpsterRentFragmentUploadImagesProgressClosure(this, hud, index).invoke(progress)
                            },
                            DumpsterRentFragmentUploadImagesCompleteClosure(rentId, time, index, weakThis, userId, hud)
                    )
                } catch (e: Exception) {
                }
            }
        } else {
            // Reached once index equals the image count: the HUD is dismissed, the success dialog
            // offers the map, and the activity is asked to go to its home fragment.
            hud.dismiss()
            Global.showDialog(mContext!!,
                R.string.success, R.string.you_paid_and_started_job, R.string.open_map, R.string.close,
                {
                    openMap()
                }
            )

            (mContext as? DumpeeMainActivity)?.gotoHomeFragment()
        }
    }

    private fun openMap() {
        // A missing location falls back to 0.0. The geo URI puts the point in both the path and
        // the q query, with the address as label; "&" becomes "%26" so an ampersand in the address
        // cannot split the query.
        val lat = dumpster.location?.lat ?: 0.0
        val lng = dumpster.location?.lng ?: 0.0
        var strUri = String.format(
                Locale.ENGLISH,
                "geo:%s,%s?q=%s,%s (%s)", lat, lng, lat, lng, dumpster.fullAddress()
        )
        strUri = strUri.replace("&", "%26")
        val intent = Intent(android.content.Intent.ACTION_VIEW, Uri.parse(strUri))
        mContext?.startActivity(intent)
    }

    private fun createRent() {
        AppManager.getInstance().currentUser?.apply {
            // Returns without doing anything when there is no current user or the user has no uid.
            val dumpeeId = this.uid ?: return
            // Only ticked waste types are put in the map, each mapped to true.
            val types: HashMap<String, Boolean> = hashMapOf()
            if (requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeHousehold).isChecked) {
                types["Household"] = true
            }
            if (requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeYard).isChecked) {
                types["Yard"] = true
            }
            if (requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeConstruction).isChecked) {
                types["Construction"] = true
            }
            if (requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeConcrete).isChecked) {
                types["Concrete"] = true
            }
            if (requireView().findViewById<AppCompatCheckBox>(R.id.checkboxTypeMetal).isChecked) {
                types["Metal"] = true
            }
            // Size is (1 + progress) / 2 yards, matching the charged amount; dumpster.userId!!
            // throws if the owner id is null.
            val rent = Rent(
                dumpster.key,
                dumpster.userId!!,
                dumpeeId,
                requireView().findViewById<SeekBar>(R.id.seekbarDumpsterSize).progress.let {
                    (1f + it) / 2f
                },
                types,
                pricePerYrd
            )
            val hud = showProgressHUD(mContext)

            val weakThis = WeakReference(this@DumpsterRentFragment)
            FDatabaseManager.getInstance().createRent(rent, { success: Boolean, message: String? ->
                if (success) {
                    // On success the HUD becomes a determinate ring with 100 units per image, such
                    // as 300 for three images, before the uploads start at index 0.
                    hud.setStyle(KProgressHUD.Style.ANNULAR_DETERMINATE).setMaxProgress(selectedImages.size * 100)
                    weakThis.get()?.uploadImages(
                        rent.key!!, dumpeeId,
                        0, hud
                    )
                } else {
                    hud.dismiss()
                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show()
                }
            })
        }
    }
}
