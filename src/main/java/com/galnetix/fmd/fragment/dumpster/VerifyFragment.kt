/*
 * Collects identity details (name, last four SSN digits, address, state), a date of birth, one
 * document image and a terms acceptance, then submits them for Stripe account verification. Saving
 * runs isReadySubmit, then submit uploads the first selected image to Stripe as an identity
 * document under the user's connected account on a worker thread. The upload callback is built
 * from that account id and this fragment, and sendVerify posts the form fields with a file id to
 * verifyYourIdentity. The date picker and image picker results are stored in fields that
 * validation and the request later read. The lazy view lists are indexed together, so their order
 * must match.
 */
package com.galnetix.fmd.fragment.dumpster

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatCheckBox
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.activity.DumpsterMainActivity
import com.galnetix.fmd.custom.isHttpURL
import com.galnetix.fmd.fragment.BaseFragment
import com.galnetix.fmd.fragment.common.ToSFragment
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.USAState
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.R
import com.kaopiz.kprogresshud.KProgressHUD
import com.stripe.Stripe
import com.stripe.model.File
import com.stripe.net.RequestOptions
import org.json.JSONObject
import java.util.Calendar

class VerifyFragment : BaseFragment(), DatePickerDialog.OnDateSetListener, ToSFragment.NoticeDialogListener {
    /**
     * The terms dialog reports back here: a positive answer ticks the checkbox and a negative one
     * unticks it, so the checkbox ends up matching the dialog's result rather than its own click.
     */
    override fun onDialogPositiveClick(dialog: DialogFragment) {
        view!!.findViewById<AppCompatCheckBox>(R.id.checkboxTos).isChecked = true
    }

    override fun onDialogNegativeClick(dialog: DialogFragment) {
        view!!.findViewById<AppCompatCheckBox>(R.id.checkboxTos).isChecked = false
    }

    /**
     * Created on first use and shared by uploadFile and sendVerify: it is shown when an upload
     * starts and dismissed on upload failure or when the verify call answers.
     */
    private val kProgressHUD: KProgressHUD by lazy { showProgressHUD(mContext) }
    /**
     * -1 means no date has been picked, and isReadySubmit rejects the form while any of the three
     * is -1. The month is zero-based as DatePicker reports it, so one is added whenever it is
     * shown or sent.
     */
    private var dayOfMonth: Int = -1
    private var month: Int = -1
    private var year: Int = -1
    /**
     * The image at index 0 is both previewed and uploaded. Entries with an http URL survive a new
     * pick, and local ones are replaced.
     */
    private var selectedImages: MutableList<Image> = mutableListOf()

    /**
     * The order must match editTexts and errors, because all three are read with the same index.
     * Being lazy, the views are looked up on first use, which has to come after onCreateView has
     * built the layout.
     */
    private val inputLayouts: List<TextInputLayout> by lazy {
        listOf(
                view!!.findViewById<TextInputLayout>(R.id.firstNameLayout),
                view!!.findViewById<TextInputLayout>(R.id.lastNameLayout),
                view!!.findViewById<TextInputLayout>(R.id.ssnLast4Layout),
                view!!.findViewById<TextInputLayout>(R.id.cityLayout),
                view!!.findViewById<TextInputLayout>(R.id.addressLayout),
                view!!.findViewById<TextInputLayout>(R.id.postcodeLayout),
                view!!.findViewById<TextInputLayout>(R.id.stateLayout)
        )
    }

    /**
     * String resource ids for the error shown under each field, read with the same index as
     * editTexts and inputLayouts.
     */
    private val errors: List<Int> by lazy(VerifyFragmentErrorsInitializerClosure)

    private val editTexts: List<EditText> by lazy {
        listOf(
                view!!.findViewById<TextInputEditText>(R.id.edtFirstName),
                view!!.findViewById<TextInputEditText>(R.id.edtLastName),
                view!!.findViewById<TextInputEditText>(R.id.edtSsnLast4),
                view!!.findViewById<TextInputEditText>(R.id.edtCity),
                view!!.findViewById<TextInputEditText>(R.id.edtAddress),
                view!!.findViewById<TextInputEditText>(R.id.edtPostcode),
                view!!.findViewById<AutoCompleteTextView>(R.id.edtState)
        )
    }

    /**
     * If this or its stripeAccount is null, submit does nothing after validation passes.
     */
    private val userInfo: CustomUser? by lazy(VerifyFragmentUserInfoInitializerClosure)

    /**
     * The picker opens 18 years back from today on the same month and day, so if today is the 10th
     * of the fifth month, that date 18 years earlier is preselected. This fragment receives the
     * chosen date through onDateSet.
     */
    private val datePickerDialog: DatePickerDialog by lazy {
        val calendar = Calendar.getInstance()
        DatePickerDialog(
                activity,
                this,
                //Initially select the date 18 years ago.
                calendar.get(Calendar.YEAR) - 18,
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
        )
    }

    /**
     * Puts the back button and the verify title on the host activity each time the fragment comes
     * to the front.
     */
    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(true, getString(R.string.verify_stripe))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_verify_stripe, container, false)
    }

    /**
     * The terms listener is registered only when the host is a DumpsterMainActivity; the other
     * listeners are wired to the views of this fragment.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        (activity as? DumpsterMainActivity)?.tosListener = this
        setUpEditTexts()
        view!!.findViewById<TextView>(R.id.buttonAddImage).setOnClickListener {
            openImagePicker()
        }
        view!!.findViewById<AppCompatCheckBox>(R.id.checkboxTos).setOnClickListener {
            openTos()
        }
        view!!.findViewById<ImageButton>(R.id.buttonSelectDate).let {
            it.setOnClickListener {
                datePickerDialog.show()
            }
        }
        view!!.findViewById<Button>(R.id.btnSave).setOnClickListener {
            submit()
        }

        //Setup autocomplete for State
        val states: List<USAState> = AppManager.getInstance().states
        // The state field suggests the names from AppManager, but only its emptiness is checked,
        // so any typed text is sent.
        val statesName = states.map { it.name }
        val adapter = ArrayAdapter(
                mContext,
                android.R.layout.simple_dropdown_item_1line,
                statesName
        )

        view!!.findViewById<AutoCompleteTextView>(R.id.edtState).setAdapter(adapter)
    }

    private fun openImagePicker() {
        // Only one image can be picked at a time.
        val imagePicker = ImagePicker.create(this)
                .toolbarArrowColor(Color.BLACK)
                .limit(1)
                .showCamera(true)
        // Only local images are passed as the current selection, so remote entries are not offered
        // back to the picker.
        val images = selectedImages.filter { !it.path.isHttpURL() }
        imagePicker.origin(ArrayList(images))
                .enableLog(true)
                .toolbarArrowColor(Color.WHITE)
                .theme(R.style.ImagePickerTheme)
                .start()
    }

    private fun openTos() {
        val dialog = ToSFragment()
        dialog.show(childFragmentManager, "TosFragment")
    }

    /**
     * The list is rebuilt with the remote images first and the new picks after them. For example,
     * one remote entry plus one new pick leaves the remote one at index 0, and that one is
     * previewed.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // Keep the remote images and append the newly picked ones.
            val images = selectedImages.filter { it.path.isHttpURL() }.toMutableList()
            selectedImages = images
            selectedImages.addAll(ImagePicker.getImages(data))

            val image = selectedImages[0]
            view!!.findViewById<ImageView>(R.id.docImage).visibility = View.VISIBLE
            context?.let {
                Global.showPicture(it, view!!.findViewById<ImageView>(R.id.docImage), image.path)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The month arrives zero-based: picking the fifth of March 2000 gives month 2, and the field
     * shows 2000-03-05. Any earlier date error is cleared.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        this.view!!.findViewById<TextInputEditText>(R.id.edtDate).let {
            it.setText(String.format("%04d-%02d-%02d", year, month + 1, dayOfMonth))
            this.dayOfMonth = dayOfMonth
            this.year = year
            this.month = month
        }
        this.view!!.findViewById<TextInputLayout>(R.id.dateLayout).error = ""
    }

    /**
     * Each field gets a watcher holding its own layout and error text, found at the same index.
     */
    private fun setUpEditTexts() {
        for ((i, editText) in this.editTexts.withIndex()) {
            editText.addTextChangedListener(VerifyTextWatcher(inputLayouts[i], getString(errors[i])))
        }
    }

    /**
     * The month is sent one-based to undo DatePicker's zero-based value. When the backend answers,
     * the HUD is dismissed and a toast shows success, or the error text when one is given. The app
     * then moves to the accounting screen whether or not the call succeeded, if the host is a
     * DumpsterMainActivity.
     */
    internal fun sendVerify(fileId: String, stripeId: String) {
        val jsonArray = JSONObject().apply {
            put("stripeId", stripeId)
            put("city", view!!.findViewById<TextInputEditText>(R.id.edtCity).text.toString())
            put("addressLine1", view!!.findViewById<TextInputEditText>(R.id.edtAddress).text.toString())
            put("addressPostcode", view!!.findViewById<TextInputEditText>(R.id.edtPostcode).text.toString())
            put("addressState", view!!.findViewById<AutoCompleteTextView>(R.id.edtState).text.toString())
            put("dobDay", dayOfMonth)
            put("dobMonth", month + 1)
            put("dobYear", year)
            put("firstName", view!!.findViewById<TextInputEditText>(R.id.edtFirstName).text.toString())
            put("lastName", view!!.findViewById<TextInputEditText>(R.id.edtLastName).text.toString())
            put("personalDocument", fileId)
            put("ipAddress", Global.getIPAddress())
            put("ssn_last_4", view!!.findViewById<TextInputEditText>(R.id.edtSsnLast4).text.toString())
            put("type", "individual")
        }
        FDatabaseManager.getInstance().verifyYourIdentity(jsonArray) { success: Boolean, error: String? ->
            kProgressHUD.dismiss()
            if (success) {
                activity?.let {
                    Global.showToast(it, getString(R.string.verify_sent_message), true)
                }
            } else {
                error?.let {
                    activity?.let {
                        Global.showToast(it, error, true)
                    }
                }
            }
            val dumpsterMainActivity = activity as? DumpsterMainActivity
            dumpsterMainActivity?.gotoAccountingFragment()

        }
    }


    /**
     * The HUD is shown on the calling thread before the worker thread starts. The request carries
     * the connected account id, so the file is created under that account. On success the callback
     * gets the new file id and runs on the worker thread. On any exception the stack trace is
     * printed, the HUD is dismissed and the callback is not called.
     */
    private fun uploadFile(fileParameters: HashMap<String, Any>, accountId: String, callback: ((fileId: String) -> Unit)) {
        kProgressHUD.show()
// Start creation in bg
        Thread {
            try {
// make the call
                val options = RequestOptions.builder()
                        .setStripeAccount(accountId)
                        .build()
                val fileUpload = File.create(fileParameters, options)
                callback(fileUpload.id)
            } catch (e: Exception) {
                e.printStackTrace()
                kProgressHUD.dismiss()
            }
        }.start()
    }

    private fun submit() {
        if (!isReadySubmit()) {
            return
        }
        userInfo?.stripeAccount?.let {
// adds identity verification for Stripe
            Stripe.apiKey = getString(Global.getStripeKey())
            val fileParameters = HashMap<String, Any>()
            fileParameters["purpose"] = "identity_document"
            // The upload reads the image from its path on the device.
            fileParameters["file"] = java.io.File(selectedImages[0].path)
            uploadFile(fileParameters, it, VerifyFragmentSubmitFileUploadedClosure(it, this))
        }
    }

    /**
     * The checks run in a fixed order: each field, then the date, the image, the SSN length and
     * the terms. Only the first failure is reported before it returns false. A field error is set
     * on its own layout, while the image, SSN and terms failures show a toast.
     */
    private fun isReadySubmit(): Boolean {
        for ((i: Int, editText: EditText) in this.editTexts.withIndex()) {
            if (editText.text.toString().isEmpty()) {
                inputLayouts[i].error = getString(errors[i])
                return false
            }
        }
        if (year == -1 || month == -1 || dayOfMonth == -1) {
            this.view!!.findViewById<TextInputLayout>(R.id.dateLayout).error = getString(R.string.verify_error_dob)
            return false
        }
        if (selectedImages.size < 1) {
            activity?.let {
                Global.showToast(it, R.string.verify_error_document, true)
            }
            return false
        }
        // The SSN field is already known to be non-empty from the loop above, so this reduces to a
        // length check: "123" fails and "1234" passes. Only the length is checked.
        if (this.view!!.findViewById<TextInputEditText>(R.id.edtSsnLast4).text.isNotEmpty()) {
            if (view!!.findViewById<TextInputEditText>(R.id.edtSsnLast4).text.toString().length == 4) {
                // Valid SSN
            } else {
                activity?.let {
                    Global.showToast(it, R.string.verify_error_ssn_4_last_correct, true)
                }
                return false
            }
        }
        // The box is ticked only through the dialog's positive answer, so this check means the
        // terms were accepted there.
        if (!view!!.findViewById<AppCompatCheckBox>(R.id.checkboxTos).isChecked) {
            activity?.let {
                Global.showToast(it, R.string.verify_error_tos, true)
            }
            return false
        }
        return true
    }

    companion object {

        /**
         * Gives the fragment an empty arguments bundle, since it needs no arguments to set up.
         */
        @JvmStatic
        fun newInstance(): VerifyFragment {
            val fragment = VerifyFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

}
