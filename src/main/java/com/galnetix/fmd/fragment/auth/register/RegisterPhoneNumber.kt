/*
 * Collects a phone number for registration, lets the user toggle between the two user types, and
 * starts phone verification. onNext normalizes the typed text with Global.getPhoneNumber and looks
 * up that number under "phone_emails". Only when no entry exists does it call the
 * "verifyPhoneNumber" callable function, which then moves the activity to the verify step. The
 * userType setter keeps the switch button and the activity's userType in step, and asynchronous
 * callbacks reach the fragment through a WeakReference.
 */
package com.galnetix.fmd.fragment.auth.register

import android.content.Context
import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.functions.FirebaseFunctions
import com.galnetix.fmd.R
import com.galnetix.fmd.custom.UsPhoneNumberFormatter
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.UserType
import com.kaopiz.kprogresshud.KProgressHUD
import org.json.JSONObject
import java.lang.ref.WeakReference

class RegisterPhoneNumber: RegisterBaseFragment() {
    private val mFunctions: FirebaseFunctions = FirebaseFunctions.getInstance()
    private var userType = UserType.DUMPEE
        /**
         * Every assignment redraws the switch button and copies the value to the activity. Before
         * the view exists, refreshView returns at once, so early assignments only update the
         * activity.
         */
        private set(value) {
            field = value
            refreshView()
            registerActivity?.userType = value
        }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Reads back the activity's current type so this screen reflects a choice already made
        // there, falling back to DUMPEE when no activity value is available.
        val userType = registerActivity?.userType ?: UserType.DUMPEE
        this.userType = userType
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {}
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_register_phone_number, container, false)
        btnNext = view.findViewById(com.fmd.R.id.buttonNext)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Flips between DUMPEE and DUMPSTER, and the setter redraws the button. Any other UserType
        // value is left as it is.
        requireView().findViewById<LinearLayout>(R.id.viewSwitchButton).setOnClickListener {
            if (userType == UserType.DUMPEE) {
                userType = UserType.DUMPSTER
            } else if (userType == UserType.DUMPSTER) {
                userType = UserType.DUMPEE
            }
        }

        // The formatter gets a weak reference to the field and is registered as its text watcher,
        // so input is reformatted as the user types.
        val dataListener = UsPhoneNumberFormatter(WeakReference(requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber)))
        requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber).addTextChangedListener(dataListener)

        // Needed because the setter call made in onAttach ran before the view existed and skipped
        // the redraw.
        refreshView()
    }

    override fun onNext() {
        val inputField = requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber)
        val rawPhoneNumber = inputField.text.toString()
        val wrThis = WeakReference(this)

        val phoneNumber = Global.getPhoneNumber(rawPhoneNumber)
        // A null result means the input was rejected. The field shows an error and no progress HUD
        // or lookup is started.
        if (phoneNumber == null) {
            requireView().findViewById<TextInputLayout>(R.id.inputPhoneNumber).isErrorEnabled = true
            requireView().findViewById<TextInputLayout>(R.id.inputPhoneNumber).error = getString(R.string.invalid_phone_number)
            return
        }

        // Clears an error left by an earlier attempt before the lookup begins.
        requireView().findViewById<TextInputLayout>(R.id.inputPhoneNumber).error = null
        requireView().findViewById<TextInputLayout>(R.id.inputPhoneNumber).isErrorEnabled = false

        val hud = showProgressHUD(registerActivity)

        // Only request verification when the number is not registered yet
        mDatabaseRef.child("phone_emails").child(phoneNumber).addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onCancelled(error: DatabaseError) {
                hud.dismiss()
                wrThis.get()?.registerActivity?.let { Toast.makeText(it, error.message, Toast.LENGTH_LONG).show() }
            }

            override fun onDataChange(snapshot: DataSnapshot) {
                // Any stored value under the normalized number, whatever its content, counts as
                // already registered. The raw text, not the normalized number, is passed on.
                if (snapshot.value == null) {
                    wrThis.get()?.requestPhoneVerification(rawPhoneNumber, hud)
                } else {
                    hud.dismiss()

                    wrThis.get()?.requireView()?.findViewById<TextInputLayout>(R.id.inputPhoneNumber)?.isErrorEnabled = true
                    wrThis.get()?.requireView()?.findViewById<TextInputLayout>(R.id.inputPhoneNumber)?.error = getString(R.string.already_exist_phone_number)
                }
            }
        })
    }

    private fun requestPhoneVerification(phoneNumber: String, hud: KProgressHUD) {
        // The raw text is normalized again here, because onNext forwards the unnormalized input.
        val phone = Global.getPhoneNumber(phoneNumber)
        val data = JSONObject()
        data.put("phoneNumber", phone)

        val wrThis = WeakReference(this)
        mFunctions
                .getHttpsCallable("verifyPhoneNumber")
                .call(data)
                .addOnFailureListener {
                    // A failed call still opens the verify step with the same arguments as a
                    // successful one. The error itself is not shown to the user.
                    wrThis.get()?.registerActivity?.gotoPhoneVerifyFragment(phoneNumber, 599)

                    hud.dismiss()
                }
                .addOnSuccessListener {
                    hud.dismiss()

                    wrThis.get()?.registerActivity?.gotoPhoneVerifyFragment(phoneNumber, 599)
                }
    }

    private fun refreshView() {
        if (!isCreatedView) {
            return
        }

        // The button offers the opposite type: while DUMPEE is selected it shows the dumpster icon
        // and title, and the reverse for DUMPSTER.
        when(userType) {
            UserType.DUMPEE -> {
                requireView().findViewById<ImageView>(R.id.imageViewSwitchButtonLogo).setImageResource(R.mipmap.icon_dumpster_white)
                requireView().findViewById<TextView>(R.id.txtSwitchButtonTitle).setText(R.string.dumpster_register)
            }
            UserType.DUMPSTER -> {
                requireView().findViewById<ImageView>(R.id.imageViewSwitchButtonLogo).setImageResource(R.mipmap.icon_dumpee_white)
                requireView().findViewById<TextView>(R.id.txtSwitchButtonTitle).setText(R.string.dumpee_register)
            }
            else -> {}
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() =
            RegisterPhoneNumber().apply {
                // Attaches an empty Bundle, and onCreate reads nothing from the arguments.
                arguments = Bundle().apply { }
            }
    }
}
