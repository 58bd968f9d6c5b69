/*
 * Runs the phone-code step of registration: it counts down the code's remaining lifetime, sends
 * the four-digit PIN to the Firebase callable "verifyCode" as soon as four digits are present, and
 * lets the user continue only after the server replies with success. The expiry in seconds comes
 * in through newInstance arguments and is read in onCreate. onViewCreated starts the timer and
 * wires the PIN watcher and resend button. Server replies flow into setVerified, which sets the
 * shared isVerified flag that onNext checks. resendCode calls "verifyPhoneNumber" and only shows
 * the server's message.
 */
package com.galnetix.fmd.fragment.auth.register

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import com.chaos.view.PinView
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.functions.FirebaseFunctions
import com.google.firebase.functions.HttpsCallableResult
import com.galnetix.fmd.R
import com.galnetix.fmd.utils.Global
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.Timer
import java.util.TimerTask

/**
 * Fragment for the code-entry step; the registration activity, Next button and progress HUD come
 * from RegisterBaseFragment.
 */
class RegisterVerifyCode : RegisterBaseFragment() {
    /**
     * Seconds left before the code expires. It is replaced by the argument in onCreate and
     * decremented on the timer's background thread.
     */
    var expireTime = 60
    /**
     * Set only by setVerified; onNext refuses to advance while it is false.
     */
    private var isVerified = false
    private var timer: Timer? = null
    /**
     * Falls back to an empty string when there is no registerActivity or it holds no number.
     */
    private val phoneNumber: String
        get() {
            return registerActivity?.registeringPhoneNumber ?: ""
        }

    /**
     * Needs a live view, because requireView throws otherwise; the server callbacks check view
     * before calling. True locks the PIN, shows the success text, removes the resend action,
     * enables Next and stops and hides the countdown. False shows the failure text, clears the PIN
     * and disables Next.
     */
    fun setVerified(verified: Boolean) {
        isVerified = verified
        if (verified) {
            val pinView: PinView = requireView().findViewById(R.id.pinView)
            pinView.isEnabled = false
            requireView().findViewById<TextView>(R.id.buttonResendCode)
                .setText(R.string.four_digit_code_successful)
            requireView().findViewById<TextView>(R.id.buttonResendCode).setOnClickListener(null)
            super.btnNext?.isEnabled = true
            super.btnNext?.alpha = 1f
            if (timer != null) {
                timer!!.cancel()
            }
            val txtCounter: TextView = requireView().findViewById(R.id.txtTimeCounter)
            txtCounter.visibility = View.INVISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.buttonResendCode)
                .setText(R.string.four_digit_code_failure)
            val pinView: PinView = requireView().findViewById(R.id.pinView)
            // Clearing the PIN fires onTextChanged with length 0, so no new verification starts
            // until four digits are typed again.
            pinView.text = null
            super.btnNext?.isEnabled = false
            super.btnNext?.alpha = 0.5f
        }
    }

    /****************************** Life cycle functions  */
    override fun onDestroyView() {
        // The view is destroyed here, but the object and its expireTime survive.
        super.onDestroyView()
        // Stops the countdown when the view goes; onViewCreated creates a fresh timer if the view
        // is rebuilt.
        if (timer != null) {
            timer!!.cancel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // A missing key yields 0, so the first tick takes expireTime to -1 and the countdown
            // stops without showing anything.
            expireTime = requireArguments().getInt(ARG_PARAM1, 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_register_verify_code, container, false)
        super.btnNext = v.findViewById(com.fmd.R.id.buttonNext)
        super.btnCancel = v.findViewById(com.fmd.R.id.buttonCancel)
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Count down the remaining time once per second
        timer = Timer("expireTime")
        // No initial delay, one tick per second. With expireTime 125 the first tick shows "02 :
        // 04", that is 124/60 and 124%60. At 1 the tick reaches 0 and cancels, so the text stays
        // at "00 : 01".
        timer!!.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                expireTime -= 1
                if (expireTime > 0) {
                    val minutes = expireTime / 60
                    val seconds = expireTime % 60
                    val time = String.format("%02d : %02d", minutes, seconds)
                    // TimerTask runs off the main thread, so the label update is posted through
                    // runOnUiThread. If registerActivity is null, that tick's update is skipped.
                    val passingTime = Thread {
                        val activity = registerActivity
                        activity?.runOnUiThread {
                            view?.findViewById<TextView>(R.id.txtTimeCounter)?.text = time
                        }
                    }
                    passingTime.start()
                } else {
                    cancel()
                }
            }
        }, 0, 1000)

        val txtDescriptionPhoneNumber =
            requireView().findViewById<TextView>(R.id.txtDescriptionPhoneNumber)
        // Fills the description's format placeholder with the number being registered.
        val sDescriptionPhoneNumber = String.format(
            getString(R.string.enter_four_digit_code),
            phoneNumber
        )
        txtDescriptionPhoneNumber.text = sDescriptionPhoneNumber

        // Verify as soon as four digits are entered
        val pinView: PinView = requireView().findViewById(R.id.pinView)
        pinView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // Triggers on every change that leaves exactly four characters, including a fresh
                // entry after a failed attempt has cleared the field.
                if (s != null && s.length == 4) {
                    verifyCode(s.toString())
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })
        requireView().findViewById<TextView>(R.id.buttonResendCode)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    resendCode()
                }
            })
    }

    override fun onNext() {
        // The disabled Next button already blocks this, but the flag guards any other caller too.
        if (isVerified) {
            registerActivity?.gotoEnterEmailFragment()
        }
    }

    /******************************** Action  */
    private fun resendCode() {
        // Sends the number as returned by Global.getPhoneNumber to "verifyPhoneNumber". Callbacks
        // reach the fragment only through the weak reference, so a pending call does not keep it
        // alive.
        val phoneNumber: String = Global.getPhoneNumber(this.phoneNumber)!!
        val progressHUD = showProgressHUD(registerActivity)
        val reference = WeakReference(this)

        val data = JSONObject()
        data.put("phoneNumber", phoneNumber)

        val functions = FirebaseFunctions.getInstance()
        val verifyPhoneNumberFn = functions.getHttpsCallable("verifyPhoneNumber")
        verifyPhoneNumberFn.call(data)
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    Toast.makeText(
                        reference.get()?.registerActivity,
                        exception.message,
                        Toast.LENGTH_LONG
                    ).show()
                    progressHUD.dismiss()
                }
            })
            .addOnSuccessListener(object : OnSuccessListener<HttpsCallableResult> {
                override fun onSuccess(result: HttpsCallableResult) {
                    progressHUD.dismiss()
                    // Only a map result is treated as a valid reply. Anything else shows the
                    // invalid-response toast. A map is read as JSON and its "message" is shown.
                    val data = result.data as? HashMap<*, *>
                    if (data == null) {
                        Toast.makeText(
                            reference.get()?.registerActivity,
                            R.string.invalid_response,
                            Toast.LENGTH_LONG
                        ).show()
                    } else {
                        val json = JSONObject(data)
                        Toast.makeText(
                            reference.get()?.registerActivity,
                            json.getString("message"),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            })
    }

    /**
     * Sends the number and the entered code to "verifyCode" behind a progress HUD. A network or
     * function failure resets the step through setVerified(false), but only while the fragment
     * still has a view.
     */
    private fun verifyCode(code: String) {
        val progressHUD = showProgressHUD(registerActivity)
        val phoneNumber: String = Global.getPhoneNumber(this.phoneNumber)!!

        val data = JSONObject()
        data.put("phoneNumber", phoneNumber)

        val weakRef = WeakReference(this)
        data.put("code", code)

        val functions = FirebaseFunctions.getInstance()
        val verifyCodeFn = functions.getHttpsCallable("verifyCode")
        verifyCodeFn.call(data)
            .addOnFailureListener(object : OnFailureListener {
                override fun onFailure(exception: Exception) {
                    val rtn = weakRef.get()
                    if (rtn?.view != null) rtn.setVerified(false)
                    progressHUD.dismiss()
                }
            })
            .addOnSuccessListener(object : OnSuccessListener<HttpsCallableResult> {
                override fun onSuccess(result: HttpsCallableResult) {
                    progressHUD.dismiss()
                    // A reply that comes after the step's view has gone is dropped.
                    if (weakRef.get()?.view == null) return
                    val data = result.data as? HashMap<*, *>
                    if (data == null) {
                        Toast.makeText(
                            registerActivity,
                            R.string.invalid_response,
                            Toast.LENGTH_LONG
                        ).show()
                        // On a malformed reply, the PIN is cleared and re-enabled so the user can
                        // retry; isVerified and the Next button keep their previous state.
                        var rtn = weakRef.get()
                        if (rtn != null) {
                            val pinView: PinView? = rtn.requireView().findViewById(R.id.pinView)
                            if (pinView != null) {
                                pinView.text = null
                            }
                        }
                        rtn = weakRef.get()
                        if (rtn != null) {
                            val pinView: PinView? = rtn.requireView().findViewById(R.id.pinView)
                            if (pinView != null) {
                                pinView.isEnabled = true
                            }
                        }
                    } else {
                        val json = JSONObject(data)
                        // The server's "success" flag decides the state. True unlocks Next and
                        // stops the countdown; false clears the PIN for another try.
                        val success = json.getBoolean("success")
                        val rtn = weakRef.get()
                        Toast.makeText(
                            rtn?.registerActivity,
                            json.getString("message"),
                            Toast.LENGTH_LONG
                        ).show()
                        // Called on the fragment directly rather than through weakRef; its view was
                        // checked above.
                        setVerified(success)
                    }
                }
            })
    }

    companion object {
        /**
         * Bundle key shared by newInstance and onCreate; both use this constant, so its spelling
         * only has to match itself.
         */
        private const val ARG_PARAM1 = "exireTime"

        /*
     * this method will create a new instance of fragment,
     * and it will save the parameter into arguments
     * */
        @JvmStatic
        fun newInstance(expireTime: Int): RegisterVerifyCode {
            // Storing the expiry in arguments keeps it when the system recreates the fragment,
            // because onCreate reads it back from there.
            val fragment = RegisterVerifyCode()
            val args = Bundle()
            args.putInt(ARG_PARAM1, expireTime)
            fragment.arguments = args
            return fragment
        }
    }
}
