/*
 * The password step of registration. onNext reads the password and confirmation fields and checks
 * first the length, then that the two match. It shows an error on the field that failed and stops
 * there. Once both checks pass, it clears both errors and hands the password to
 * registerActivity.createAccount. The buttons it assigns in onCreateView are wired to onNext and
 * onCancel by the base class in onResume.
 */
package com.galnetix.fmd.fragment.auth.register

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galnetix.fmd.R

/**
 * A simple [Fragment] subclass.
 * Use the [RegisterCreatePassword.newInstance] factory method to
 * create an instance of this fragment.
 *
 */


class RegisterCreatePassword : RegisterBaseFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_register_create_password, container, false)

        // The base class attaches the click listeners to these in onResume.
        this.btnNext = view.findViewById(com.fmd.R.id.buttonNext)
        this.btnCancel = view.findViewById(com.fmd.R.id.buttonCancel)


        return view
    }

    override fun onNext() {
        val password = view!!.findViewById<TextInputEditText>(R.id.edtPassword).text.toString()
        val confirmPassword = view!!.findViewById<TextInputEditText>(R.id.edtConfirmPassword).text.toString()

        // Example: a five-character "abc12" fails here. Because length is checked first, a short
        // pair that matches still gets the length error.
        if (password.length < 6)  {
            view!!.findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = true
            view!!.findViewById<TextInputLayout>(R.id.inputPassword).error  =  getString(R.string.must_be_least_of_6_characters)
            return
        }

        if (password != confirmPassword) {
            // Clears a length error left from an earlier attempt, so only the confirm field shows
            // an error.
            view!!.findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = false
            view!!.findViewById<TextInputLayout>(R.id.inputPassword).error  =  null
            view!!.findViewById<TextInputLayout>(R.id.inputConfirmPassword).isErrorEnabled = true
            view!!.findViewById<TextInputLayout>(R.id.inputConfirmPassword).error  =   getString(R.string.incorrect_password)
            return
        }

        // Both errors are cleared before the account is created so no stale message remains.
        view!!.findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = false
        view!!.findViewById<TextInputLayout>(R.id.inputPassword).error  =  null
        view!!.findViewById<TextInputLayout>(R.id.inputConfirmPassword).isErrorEnabled = false
        view!!.findViewById<TextInputLayout>(R.id.inputConfirmPassword).error  =   null

        // Does nothing when the host is not a RegisterActivity.
        registerActivity?.createAccount(password)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment RegisterCreatePassword.
         */
        @JvmStatic
        fun newInstance() =
            RegisterCreatePassword().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
