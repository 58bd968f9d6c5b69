/*
 * Runs a step-by-step sign-up flow inside one fragment container, keeping the phone number, email,
 * password and name in fields as the steps call back into it. Each public goto method stores the
 * value passed in and swaps in the next RegisterBaseFragment; replaceFragment records which step
 * is showing so back handling can depend on it. Creating the account requires the phone number,
 * email and password to have been stored already, because they are force-unwrapped. On success it
 * writes a CustomUser under /users/<uid> and moves on to name entry. The header logo and title
 * follow userType through its setter.
 */
package com.galnetix.fmd.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Toast
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.fragment.auth.register.RegisterAgreeTermPrivacy
import com.galnetix.fmd.fragment.auth.register.RegisterBaseFragment
import com.galnetix.fmd.fragment.auth.register.RegisterCreateName
import com.galnetix.fmd.fragment.auth.register.RegisterCreatePassword
import com.galnetix.fmd.fragment.auth.register.RegisterDumpsterSizeWasteType
import com.galnetix.fmd.fragment.auth.register.RegisterEmail
import com.galnetix.fmd.fragment.auth.register.RegisterPaymentMethod
import com.galnetix.fmd.fragment.auth.register.RegisterPhoneNumber
import com.galnetix.fmd.fragment.auth.register.RegisterVerifyCode
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.HashUtils
import com.galnetix.fmd.utils.UserType
import kotlinx.android.synthetic.main.activity_register.*
import java.lang.ref.WeakReference

class RegisterActivity : BaseActivity() {
    //-----------------------------------------------------------------------------------
    private var currentFragment: RegisterBaseFragment? = null
    /**
     * Fragments can read this but only gotoPhoneVerifyFragment sets it; account creation
     * force-unwraps it, so the verify step must run before createAccount.
     */
    var registeringPhoneNumber: String? = null
        private set
    private var registeringEmail: String? = null
    private var registeringPassword: String? = null
    private var registeringFirstName: String? = null
    private var registeringLastName: String? = null
    //-----------------------------------------------------------------------------------
    private val termsUrl by lazy {
        "https://firebasestorage.googleapis.com/v0/b/sample-project.example/o/document%2FTerms%20and%20Conditions.pdf?alt=media&token=TOKEN_PLACEHOLDER"
    }
    /**
     * The setter repaints the header views through switchUserType. The initializer writes the
     * backing field directly and skips the setter, so the first view access happens on the
     * assignment in onCreate, after the layout is inflated.
     */
    var userType = UserType.DUMPEE
        set(value) {
            field = value
            switchUserType()
        }
    //-----------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // Must follow setContentView, since this assignment runs switchUserType against the
        // inflated logo and title views.
        userType = AppManager.getInstance().userType
        // Phone entry is the first step and is kept off the back stack, so pressing back from it
        // goes to the default activity back handling.
        loadPhoneNumberFragment()

        txtTermsOfService.setOnClickListener { openTermsOfCondition() }
    }
    //-----------------------------------------------------------------------------------
    override fun onBackPressed() {
        // Back does nothing while the payment or dumpster selection step is showing; every other
        // step uses the default back behaviour.
        if (currentFragment is RegisterPaymentMethod || currentFragment is RegisterDumpsterSizeWasteType) {
            return
        } else {
            super.onBackPressed()
        }
    }
    //-----------------------------------------------------------------------------------
    private fun loadPhoneNumberFragment() {
        val fragment = RegisterPhoneNumber.newInstance()
        replaceFragment(fragment = fragment, addToBackStack = false)
    }
    //-----------------------------------------------------------------------------------
    override fun replaceFragment(fragment: Fragment, addToBackStack: Boolean, animate: Boolean) {
        // Remembers the shown step for onBackPressed; a fragment that is not a
        // RegisterBaseFragment stores null.
        currentFragment = fragment as? RegisterBaseFragment
        super.replaceFragment(fragment, addToBackStack, animate)
    }
    //-----------------------------------------------------------------------------------
    fun gotoPhoneVerifyFragment(phoneNumber: String, timeOut: Int = 60) {
        registeringPhoneNumber = phoneNumber
        val fragment = RegisterVerifyCode.newInstance(expireTime = timeOut)
        replaceFragment(fragment = fragment)
    }

    //-----------------------------------------------------------------------------------
    fun gotoEnterEmailFragment() {
        val fragment = RegisterEmail.newInstance()
        replaceFragment(fragment = fragment)
    }

    //-----------------------------------------------------------------------------------
    fun gotoCreatePasswordFragment(email: String) {
        registeringEmail = email
        val fragment = RegisterCreatePassword.newInstance()
        replaceFragment(fragment = fragment)
    }

    //-----------------------------------------------------------------------------------
    fun createAccount(password: String) {
        // Stored before the private overload reads it with !!.
        registeringPassword = password
        createAccount()
    }

    //-----------------------------------------------------------------------------------
    private fun gotoCreateUserNameFragment() {
        val fragment = RegisterCreateName.newInstance()
        replaceFragment(fragment = fragment)
    }

    //-----------------------------------------------------------------------------------
    fun gotoAgreeTermsPrivacyFragment(firstName: String, lastName: String) {
        registeringFirstName = firstName
        registeringLastName = lastName
        val fragment = RegisterAgreeTermPrivacy.newInstance()
        replaceFragment(fragment = fragment)
    }

    //-----------------------------------------------------------------------------------
    fun gotoDumpsterSizeAndTypeSelectFragment() {
        // This step swaps the header from logo plus register title to a left-aligned 18sp "find a
        // dumpster" title.
        imageViewRegisterUserLogo.visibility = View.GONE
        txtRegisterTitle.setText(R.string.find_a_dumpster)
        txtRegisterTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
        txtRegisterTitle.gravity = Gravity.START
        val fragment = RegisterDumpsterSizeWasteType.newInstance()
        replaceFragment(fragment = fragment)
    }
    //-----------------------------------------------------------------------------------
    private fun switchUserType() {
        when (userType) {
            UserType.DUMPEE -> {
                imageViewRegisterUserLogo.setImageResource(R.mipmap.icon_dumpee_black)
                txtRegisterTitle.setText(R.string.dumpee_register)
            }

            UserType.DUMPSTER -> {
                imageViewRegisterUserLogo.setImageResource(R.mipmap.icon_dumpster_black)
                txtRegisterTitle.setText(R.string.dumpster_register)
            }

            // ADMIN leaves the logo and title as they were.
            UserType.ADMIN -> {
            }
        }
    }

    //-----------------------------------------------------------------------------------
    override fun fragmentContainer(): Int {
        return R.id.viewContainer
    }

    //-----------------------------------------------------------------------------------
    override fun toolbar(): Toolbar? {
        // Returns null, so this activity supplies no toolbar.
        return null
    }

    //-----------------------------------------------------------------------------------
    private fun createAccount(andGotoNext: Boolean = true) {
        // Both listeners dismiss the progress HUD first.
        val hud = showProgressHUD()
        // The success callback reaches the activity through this weak reference, so the database
        // write and navigation are skipped if it has been cleared.
        val weakRegisterActivity = WeakReference(this)
        FirebaseAuth.getInstance()
                .createUserWithEmailAndPassword(registeringEmail!!, registeringPassword!!)
                .addOnSuccessListener(OnSuccessListener<AuthResult> {
                    hud.dismiss()
                    // The new Firebase user is sent a verification mail; SplashActivity only
                    // restores sessions whose email is verified.
                    it.user.sendEmailVerification()
                    // The stored record holds the email, the phone number as returned by
                    // Global.getPhoneNumber (a null result throws here), and the output of
                    // HashUtils.passwordHash rather than the typed password.
                    val userAccount = CustomUser(
                            email = registeringEmail!!,
                            phoneNumber = Global.getPhoneNumber(registeringPhoneNumber!!)!!,
                            password = HashUtils.passwordHash(registeringPassword!!))
                    // Written under the new user's uid; the safe calls make this a no-op when the
                    // activity or mRealtimeDB is null.
                    weakRegisterActivity.get()?.mRealtimeDB?.child("/users")?.child(it.user.uid)?.setValue(userAccount)
                    Toast.makeText(this, R.string.sent_verification_mail, Toast.LENGTH_LONG).show()
                    weakRegisterActivity.get()?.gotoCreateUserNameFragment()
                })
                .addOnFailureListener(OnFailureListener {
                    hud.dismiss()
                    // Shows Firebase's error message. Retry repeats the whole creation with the
                    // same stored email and password, and cancel leaves the user on the current
                    // step.
                    Global.showDialog(this,
                            title = getString(R.string.failed_create_account),
                            message = it.message,
                            yesText = getString(R.string.retry),
                            noText = getString(R.string.cancel),
                            yesAction = { createAccount(andGotoNext) },
                            noAction = {}
                    )
                })
    }

    //-----------------------------------------------------------------------------------
    fun updateUserName(firstName: String, lastName: String?) {
        // Only a failure is shown, as a long toast of the returned message.
        FDatabaseManager.getInstance().updateUserName(firstName, lastName) { success, message ->
            if (!success) Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    //-----------------------------------------------------------------------------------
    fun updateUserEnable() {
        FDatabaseManager.getInstance().updateUserEnable()
    }

    //-----------------------------------------------------------------------------------
    private fun openTermsOfCondition() {
        // Hands the terms link to whichever app handles ACTION_VIEW.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)))
    }
    //-----------------------------------------------------------------------------------
}
