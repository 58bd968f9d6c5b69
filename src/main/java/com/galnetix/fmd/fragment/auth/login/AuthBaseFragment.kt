/*
 * Base for the login screens. Its onAttach runs the base onAttach first, then casts the new
 * context to LoginActivity when possible.
 */
package com.galnetix.fmd.fragment.auth.login

import android.content.Context
import android.os.Bundle

import com.galnetix.fmd.activity.LoginActivity
import com.galnetix.fmd.fragment.BaseFragment

open class AuthBaseFragment : BaseFragment() {
    var loginActivity: LoginActivity? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // Any other host leaves loginActivity null, so callers must check it.
        loginActivity = if (context is LoginActivity) context else null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        retainInstance = true
    }
}
