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
 * Use the [RegisterCreateName.newInstance] factory method to
 * create an instance of this fragment.
 *
 */


class RegisterCreateName : RegisterBaseFragment() {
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
        val view = inflater.inflate(R.layout.fragment_register_create_name, container, false)
        this.btnNext = view.findViewById(com.fmd.R.id.buttonNext)
        this.btnCancel = view.findViewById(com.fmd.R.id.buttonCancel)
        return view
    }

    override fun onNext() {


        val firstName = view!!.findViewById<TextInputEditText>(R.id.edtFirstName).text.toString()
        val lastName = view!!.findViewById<TextInputEditText>(R.id.edtLastName).text.toString()

        // Fails only when both fields are empty, so either a first or a last name alone is
        // accepted.
        if (firstName.isEmpty() && lastName.isEmpty()) {
            // The error always goes on the first-name field, even though the rule concerns both
            // names.
            view!!.findViewById<TextInputLayout>(R.id.inputFirstName).isErrorEnabled = true
            view!!.findViewById<TextInputLayout>(R.id.inputFirstName).error = getString(R.string.input_name)
            return
        }

        // The name is stored first, then navigation passes the same values on to the next step.
        registerActivity?.updateUserName(firstName, lastName)
        registerActivity?.gotoAgreeTermsPrivacyFragment(firstName, lastName)

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment.
         *
         * @return A new instance of fragment RegisterCreateName.
         */
        @JvmStatic
        fun newInstance() =
            RegisterCreateName().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
