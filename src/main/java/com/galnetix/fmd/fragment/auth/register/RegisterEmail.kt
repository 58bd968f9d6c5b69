/*
 * First registration step: checks the typed email locally, then asks FDatabaseManager.checkEmail
 * whether it is already taken. Depending on the answer, it either marks the field with an error or
 * passes the email on to the password step through registerActivity. The inflated Next button is
 * stored in btnNext, a field of RegisterBaseFragment.
 */
package com.galnetix.fmd.fragment.auth.register

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import com.galnetix.fmd.R
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import java.lang.ref.WeakReference

class RegisterEmail : RegisterBaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_register_email, container, false)

        btnNext = view.findViewById<ImageButton>(R.id.buttonNext)
        return view
    }

    override fun onNext() {
        val edtEmail = requireView().findViewById<TextInputEditText>(R.id.edtEmail)
        val inputEmail = edtEmail.text.toString()
        // An address that fails Global.isEmailValid only sets the field error, and no network call
        // is made.
        if (!Global.isEmailValid(inputEmail)) {
            requireView().findViewById<TextInputLayout>(R.id.inputEmail).isErrorEnabled = true
            requireView().findViewById<TextInputLayout>(R.id.inputEmail).error = getString(R.string.invalid_email)
        } else {
            // Clearing the error first removes a message left over from an earlier failed attempt.
            requireView().findViewById<TextInputLayout>(R.id.inputEmail).isErrorEnabled = false
            requireView().findViewById<TextInputLayout>(R.id.inputEmail).error = null
            val hud = showProgressHUD(mContext)
            val weakReference : WeakReference<RegisterEmail> = WeakReference(this)
            FDatabaseManager.getInstance().checkEmail(inputEmail) { isSuccess, message ->
                hud.dismiss()
                // A successful check that returns a non-null message means the address is already
                // registered, so the field shows the duplicate-email error instead of advancing.
                if (isSuccess && message != null) {
                    weakReference.get()?.requireView()?.findViewById<TextInputLayout>(R.id.inputEmail)?.isErrorEnabled = true
                    weakReference.get()?.requireView()?.findViewById<TextInputLayout>(R.id.inputEmail)?.error = getString(R.string.already_exist_email)
                } else {
                    // Otherwise the typed email is handed on; if the fragment has been collected,
                    // the weak reference yields null and nothing happens.
                    weakReference.get()?.registerActivity?.gotoCreatePasswordFragment(inputEmail)
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): RegisterEmail {
            val fragment = RegisterEmail()
            fragment.arguments = Bundle()
            return fragment
        }
    }
}
