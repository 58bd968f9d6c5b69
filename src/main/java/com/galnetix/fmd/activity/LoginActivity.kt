/*
 * Drives sign-in and sign-up, picking the first screen from the Firebase session and the profile
 * cached in AppManager. Every fragment change goes through the replaceFragment override, which
 * records the newest fragment in currentFragment. The navigation methods store the chosen UserType
 * in AppManager before login or registration, and gotoMainActivity reads it later to choose the
 * dumpee or dumpster main activity. Leaving this activity with back signs out any session, so
 * login must finish through gotoMainActivity.
 */
package com.galnetix.fmd.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.widget.TextView
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.fragment.BaseFragment
import com.galnetix.fmd.fragment.auth.login.ForgotPasswordFragment
import com.galnetix.fmd.fragment.auth.login.LoginCredentialFragment
import com.galnetix.fmd.fragment.auth.login.LoginCreditCardFragment
import com.galnetix.fmd.fragment.auth.login.LoginStartFragment
import com.galnetix.fmd.fragment.auth.login.LoginUserTypeFragment
import com.galnetix.fmd.fragment.auth.register.RegisterAgreeTermPrivacy
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.CredentialType
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.MessageEvent
import com.galnetix.fmd.utils.MessageEventType
import com.galnetix.fmd.utils.UserType
import org.greenrobot.eventbus.EventBus

class LoginActivity : BaseActivity() {
    private var currentFragment: BaseFragment? = null
    /**
     * Computed only on first use, when openTermsOfCondition opens it in a viewer through an
     * ACTION_VIEW intent.
     */
    private val termsUrl: String by lazy {
        "https://storage.example/v0/b/app-bucket/o/document%2FTerms%20and%20Conditions.pdf?alt=media&token=YOUR_STORAGE_TOKEN"
    }

    override fun fragmentContainer(): Int {
        return R.id.loginViewContainer
    }

    override fun toolbar(): Toolbar? {
        return null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        // Points AppManager at this activity before the session checks that follow read its cached
        // user.
        AppManager.getInstance().updateContext(this)

        val auth = FirebaseAuth.getInstance()
        val user = auth.currentUser
        if (user != null) {
            if (!user.isEmailVerified) {
                val title = getString(R.string.no_verification)
                val message = getString(R.string.no_verification_description)
                val okText = getString(R.string.ok)
                // The start screen loads under the dialog straight away; the sign-out runs only
                // when the dialog's button is pressed.
                Global.showSimpleDialog(this, title, message, okText) {
                    FirebaseAuth.getInstance().signOut()
                }
                loadLoginStartFragment()
            } else {
                val currentUser = AppManager.getInstance().currentUser
                // If AppManager has no cached user, neither branch applies, so execution falls
                // through to the sign-out below.
                currentUser?.let {
                    if (it.creditCard == null) {
                        gotoCreditCardSetupFragment()
                        // Both early returns keep the session for the unfinished setup step and
                        // skip wiring the terms link at the end of onCreate.
                        return
                    } else if (!it.enabled) {
                        gotoAgreementFragment()
                        return
                    }
                }
                // Reached when no user is cached or the cached user has a card and is enabled, so
                // even a complete session is ended and login starts over.
                FirebaseAuth.getInstance().signOut()
                loadLoginStartFragment()
            }
        } else {
            loadLoginStartFragment()
        }

        findViewById<TextView>(R.id.txtTermsOfService).setOnClickListener { openTermsOfCondition() }
    }

    override fun onBackPressed() {
        // The sign-out runs after the default back handling, whether or not that handling finished
        // the activity.
        super.onBackPressed()
        if (FirebaseAuth.getInstance().currentUser != null) {
            FirebaseAuth.getInstance().signOut()
        }
    }

    override fun replaceFragment(fragment: Fragment, addToBackStack: Boolean, animated: Boolean) {
        // The safe cast stores null for fragments that are not BaseFragment subclasses.
        currentFragment = fragment as? BaseFragment
        super.replaceFragment(fragment, addToBackStack, animated)
    }

    fun loadLoginStartFragment(animated: Boolean = true) {
        // Kept off the back stack, so back from the start screen falls through to the default back
        // handling.
        replaceFragment(LoginStartFragment.newInstance(), false, animated)
    }

    private fun gotoAgreementFragment() {
        // Only addToBackStack is given as false; animation takes the base class default.
        replaceFragment(RegisterAgreeTermPrivacy.newInstance(), false)
    }

    fun gotoLoginUserTypeFragment(isLogin: Boolean) {
        val credentialType = if (isLogin) CredentialType.LOGIN else CredentialType.REGISTER
        this.replaceFragment(LoginUserTypeFragment.newInstance(credentialType))
    }

    fun gotoRegisterActivity(isDumpee: Boolean) {
        AppManager.getInstance().userType = if (isDumpee) UserType.DUMPEE else UserType.DUMPSTER
        startActivity(Intent(this, RegisterActivity::class.java))
    }

    fun gotoLoginFragment(userType: UserType) {
        AppManager.getInstance().userType = userType
        replaceFragment(LoginCredentialFragment())
    }

    fun gotoForgotPassword() {
        replaceFragment(ForgotPasswordFragment.newInstance())
    }

    fun gotoCreditCardSetupFragment() {
        replaceFragment(LoginCreditCardFragment.newInstance())
    }

    fun gotoMainActivity() {
        // LOGGED_IN is posted before the next activity starts. Any value other than DUMPEE, null
        // included, opens the dumpster side.
        EventBus.getDefault().post(MessageEvent(MessageEventType.LOGGED_IN, null))
        if (AppManager.getInstance().userType === UserType.DUMPEE) {
            gotoDumpeeMainActivity()
        } else {
            gotoDumpsterMainActivity()
        }
        // Sends the FCM token cached in AppManager to the database after every successful login.
        FDatabaseManager.getInstance()
                .updateUserFCMToken(AppManager.getInstance().fcmToken)
    }

    private fun gotoDumpeeMainActivity() {
        startActivity(Intent(this, DumpeeMainActivity::class.java))
    }

    private fun gotoDumpsterMainActivity() {
        startActivity(Intent(this, DumpsterMainActivity::class.java))
    }

    fun updateUserEnable() {
        FDatabaseManager.getInstance().updateUserEnable()
    }

    private fun openTermsOfCondition() {
        val termsUrlIntent = Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl))
        startActivity(termsUrlIntent)
    }
}
