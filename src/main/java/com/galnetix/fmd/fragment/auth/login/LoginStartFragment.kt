/*
 * Shows the first auth screen, where Login and Register each open the user-type screen through the
 * host login activity, passing true for login and false for register.
 */
package com.galnetix.fmd.fragment.auth.login

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.galnetix.fmd.R

class LoginStartFragment : AuthBaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_login_start, container, false)
        val buttonLogin = view.findViewById<Button>(R.id.buttonLogin)
        val buttonRegister = view.findViewById<Button>(R.id.buttonRegister)

        // If no login activity is attached, the safe call makes these taps do nothing.
        buttonLogin.setOnClickListener { loginActivity?.gotoLoginUserTypeFragment(true) }
        buttonRegister.setOnClickListener { loginActivity?.gotoLoginUserTypeFragment(false) }

        return view
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): LoginStartFragment {
            val fragment = LoginStartFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
