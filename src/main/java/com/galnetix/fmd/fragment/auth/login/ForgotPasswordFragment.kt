/*
 * Shows the reset-password form and handles its one button. On each tap it reads the email field
 * and checks it with Global.isEmailValid. A valid address asks FDatabaseManager to send a reset,
 * clears the field error and shows a toast; an invalid one shows an error on the input layout
 * instead.
 */
package com.galnetix.fmd.fragment.auth.login

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import com.galnetix.fmd.R
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global

class ForgotPasswordFragment : AuthBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The listener looks up the views on each tap through requireView(), which only works
        // while the view exists.
        requireView().findViewById<Button>(R.id.buttonReset).setOnClickListener {
            val edtEmail = requireView().findViewById<TextInputEditText>(R.id.edtEmail)
            val email = edtEmail.text.toString()
            // For example, a blank field fails the check and only the error branch runs, so no
            // reset is requested.
            if(Global.isEmailValid(email)){
                FDatabaseManager.getInstance().resetPassword(email)
                // The error text is cleared before error display is turned off, so no old message
                // remains.
                requireView().findViewById<TextInputLayout>(R.id.inputEmail).error = null
                requireView().findViewById<TextInputLayout>(R.id.inputEmail).isErrorEnabled = false
                Toast.makeText(activity, R.string.sent_newpassword, Toast.LENGTH_SHORT).show()
            }else{
                // Error display is turned on before the message is set.
                requireView().findViewById<TextInputLayout>(R.id.inputEmail).isErrorEnabled = true
                requireView().findViewById<TextInputLayout>(R.id.inputEmail).error = getString(R.string.invalid_email)
            }
        }
    }

    companion object {

        /**
         * create an instance of this fragment.
         * @return A new instance of fragment ForgotPasswordFragment.
         */
        @JvmStatic
        fun newInstance() = ForgotPasswordFragment().apply {
            // An empty Bundle means requireArguments() returns it rather than throwing.
            arguments = Bundle().apply {
            }
        }
    }
}
