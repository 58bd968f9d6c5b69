/*
 * Lets the user pick Dumpster or Dumpee, either to log in or to register, and can switch between
 * those two modes in place. The mode lives in credentialType, which starts as LOGIN and is
 * overwritten in onCreate from the argument newInstance stores. setCredentialType is the only
 * setter and always calls refreshView, which rewrites labels and register messages but returns
 * early while isCreatedView is false, so onViewCreated calls refreshView again. A type button
 * opens either the login form with that UserType or registration with a flag that is true for
 * Dumpee.
 */
package com.galnetix.fmd.fragment.auth.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetix.fmd.R
import com.galnetix.fmd.utils.CredentialType
import com.galnetix.fmd.utils.UserType

/**
 * Key under which newInstance stores the CredentialType and onCreate reads it back.
 */
private const val ARG_PARAM1 = "param1"

class LoginUserTypeFragment : AuthBaseFragment() {
    private var credentialType: CredentialType = CredentialType.LOGIN

    private fun setCredentialType(value: CredentialType) {
        credentialType = value
        refreshView()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast throws if the argument is absent or of another type, and newInstance always
            // stores one. The refresh this triggers may be skipped by the isCreatedView check,
            // since the view is not built yet.
            setCredentialType(it.getSerializable(ARG_PARAM1) as CredentialType)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_login_user_type, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each listener reads credentialType at tap time, so after a mode switch the buttons
        // follow the new mode without being rebound.
        view.findViewById<LinearLayout>(R.id.buttonDumpster).setOnClickListener {
            if (credentialType == CredentialType.LOGIN) {
                loginActivity?.gotoLoginFragment(UserType.DUMPSTER)
            } else {
                loginActivity?.gotoRegisterActivity(false)
            }
        }
        view.findViewById<LinearLayout>(R.id.buttonDumpee).setOnClickListener {
            if (credentialType == CredentialType.LOGIN) {
                loginActivity?.gotoLoginFragment(UserType.DUMPEE)
            } else {
                loginActivity?.gotoRegisterActivity(true)
            }
        }

        // The toggle only flips between the two modes and calls refreshView through
        // setCredentialType; it does not navigate.
        view.findViewById<TextView>(R.id.buttonSwitchCredentialType).setOnClickListener {
            if (credentialType == CredentialType.LOGIN) {
                setCredentialType(CredentialType.REGISTER)
            } else if (credentialType == CredentialType.REGISTER) {
                setCredentialType(CredentialType.LOGIN)
            }
        }

        // Applies the mode set in onCreate to the new layout, because that earlier refresh could
        // not touch views yet.
        refreshView()
    }

    private fun refreshView() {
        if (!isCreatedView) {
            return
        }
        // Both branches set the same six views, so switching modes never leaves text or visibility
        // from the other mode behind.
        when (credentialType) {
            CredentialType.LOGIN -> {
                requireView().findViewById<TextView>(R.id.txtDumpster).setText(R.string.dumpster_login)
                requireView().findViewById<TextView>(R.id.txtDumpee).setText(R.string.dumpee_login)

                requireView().findViewById<TextView>(R.id.txtDumpeeRegisterMessage).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.txtDumpsterRegisterMessage).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.buttonSwitchCredentialType).setText(R.string.register_underline)
                requireView().findViewById<TextView>(R.id.txtSwitchDescription).setText(R.string.have_no_account)
            }
            CredentialType.REGISTER -> {
                requireView().findViewById<TextView>(R.id.txtDumpster).setText(R.string.dumpster_register)
                requireView().findViewById<TextView>(R.id.txtDumpee).setText(R.string.dumpee_register)

                requireView().findViewById<TextView>(R.id.txtDumpeeRegisterMessage).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.txtDumpsterRegisterMessage).visibility = View.VISIBLE

                requireView().findViewById<TextView>(R.id.buttonSwitchCredentialType).setText(R.string.login_underline)
                requireView().findViewById<TextView>(R.id.txtSwitchDescription).setText(R.string.have_already_account)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(type: CredentialType): LoginUserTypeFragment {
            val fragment = LoginUserTypeFragment()
            val args = Bundle()
            args.putSerializable(ARG_PARAM1, type)
            fragment.arguments = args
            return fragment
        }
    }
}
