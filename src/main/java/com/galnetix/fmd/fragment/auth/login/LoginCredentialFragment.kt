/*
 * Runs a login screen where a user of type DUMPEE or DUMPSTER signs in with either a phone number
 * or an e-mail address plus a password. onViewCreated reads the starting type from AppManager,
 * wires the buttons and pre-fills fields from any saved Login for that type. The login button runs
 * validateCredential, then login(), which turns a phone number into an e-mail through
 * FDatabaseManager before the private login overload calls Firebase e-mail sign-in. Whichever of
 * viewPhone and viewEmail is visible decides both what is validated and how sign-in proceeds.
 * Saved logins are read from and written to AppManager's dumpeeUser and dumpsterUser slots.
 */
package com.galnetix.fmd.fragment.auth.login

import android.os.Bundle
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatCheckBox
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.google.android.gms.tasks.OnFailureListener
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.custom.UsPhoneNumberFormatter
import com.galnetix.fmd.fragment.auth.login.model.Login
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.UserType
import com.kaopiz.kprogresshud.KProgressHUD

import java.lang.ref.WeakReference

class LoginCredentialFragment : AuthBaseFragment() {

    /**
     * Starts as DUMPEE but is replaced by AppManager's user type when the view is created; it
     * selects the header art, the saved-login slot and the credential alias.
     */
    internal var userType: UserType = UserType.DUMPEE

    /**
     * Changing the type always redraws the header, so the title and switch button stay in step
     * with userType.
     */
    private fun setUserType(value: UserType) {
        this.userType = value
        this.refreshView()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_credential, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setUserType calls refreshView, which does nothing unless isCreatedView is true, so
        // refreshView is also called at the end of this method.
        this.setUserType(AppManager.getInstance().userType)
        this.requireView().findViewById<ImageButton>(R.id.buttonEmail).setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View) {
                this@LoginCredentialFragment.requireView().findViewById<LinearLayout>(R.id.viewPhone).visibility = View.GONE
                this@LoginCredentialFragment.requireView().findViewById<LinearLayout>(R.id.viewEmail).visibility = View.VISIBLE
            }
        })

        this.requireView().findViewById<ImageButton>(R.id.buttonPhone).setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View) {
                this@LoginCredentialFragment.requireView().findViewById<LinearLayout>(R.id.viewPhone).visibility = View.VISIBLE
                this@LoginCredentialFragment.requireView().findViewById<LinearLayout>(R.id.viewEmail).visibility = View.GONE
            }
        })

        this.requireView().findViewById<ImageButton>(R.id.buttonForgotPassword).setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View) {
                this@LoginCredentialFragment.loginActivity?.gotoForgotPassword()
            }
        })

        this.requireView().findViewById<Button>(R.id.buttonLogin).setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View) {
                if (this@LoginCredentialFragment.validateCredential()) {
                    this@LoginCredentialFragment.login()
                }
            }
        })

        // Flips DUMPEE to DUMPSTER and back; any other type stays unchanged, but the fields are
        // still cleared and reloaded from that type's saved login.
        this.requireView().findViewById<LinearLayout>(R.id.viewSwitchButton).setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View) {
                if (this@LoginCredentialFragment.userType == UserType.DUMPEE) {
                    this@LoginCredentialFragment.setUserType(UserType.DUMPSTER)
                } else if (this@LoginCredentialFragment.userType == UserType.DUMPSTER) {
                    this@LoginCredentialFragment.setUserType(UserType.DUMPEE)
                }
                this@LoginCredentialFragment.resetLoginFields()
                this@LoginCredentialFragment.loadSaveUser()
            }
        })

        // Unchecking clears the saved Login for the current type at once, while checking saves
        // nothing until the next login attempt.
        this.requireView().findViewById<AppCompatCheckBox>(R.id.rememberMe)?.setOnClickListener(object : View.OnClickListener{

            override fun onClick(v: View) {
                val rememberMe = this@LoginCredentialFragment
                        .requireView().findViewById<AppCompatCheckBox>(R.id.rememberMe)
                if (!rememberMe.isChecked) {
                    when (this@LoginCredentialFragment.userType) {
                        UserType.DUMPSTER -> {
                            AppManager.getInstance().dumpsterUser = null
                        }
                        UserType.DUMPEE -> {
                            AppManager.getInstance().dumpeeUser = null
                        }
                        else -> {}
                    }
                }
            }
        })

        // The phone form is the default; loadSaveUser below may switch to the e-mail form if the
        // saved user name contains "@".
        this.requireView().findViewById<LinearLayout>(R.id.viewEmail).visibility = View.GONE

        // The formatter holds the phone field only through a WeakReference and watches every text
        // change in it.
        val usPhoneNumberFormatter = UsPhoneNumberFormatter(
                WeakReference(this.requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber)))
        this.requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber).addTextChangedListener(usPhoneNumberFormatter)

        this.refreshView()
        this.loadSaveUser()
    }

    /**
     * Clears all three inputs so a login typed under one user type is not carried over to the
     * other.
     */
    private fun resetLoginFields() {
        this.requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber).setText(null)
        this.requireView().findViewById<TextInputEditText>(R.id.edtEmail).setText(null)
        this.requireView().findViewById<TextInputEditText>(R.id.edtPassword).setText(null)
    }

    private fun refreshView() {
        if (!this.isCreatedView) {
            return
        }
        // Each branch sets the header to the current type and the switch button to the opposite
        // type; any other type leaves the header unchanged.
        when(this.userType) {
            UserType.DUMPEE-> {
                this.requireView().findViewById<ImageView>(R.id.imageViewRegisterUserLogo).setImageResource(R.mipmap.icon_dumpee_black)
                this.requireView().findViewById<TextView>(R.id.txtUserTypeTitle).setText(R.string.dumpee_login)

                this.requireView().findViewById<ImageView>(R.id.imageViewSwitchButtonLogo).setImageResource(R.mipmap.icon_dumpster_white)
                this.requireView().findViewById<TextView>(R.id.txtSwitchButtonTitle).setText(R.string.dumpster_login)
            }
            UserType.DUMPSTER -> {
                this.requireView().findViewById<ImageView>(R.id.imageViewRegisterUserLogo).setImageResource(R.mipmap.icon_dumpster_black)
                this.requireView().findViewById<TextView>(R.id.txtUserTypeTitle).setText(R.string.dumpster_login)

                this.requireView().findViewById<ImageView>(R.id.imageViewSwitchButtonLogo).setImageResource(R.mipmap.icon_dumpee_white)
                this.requireView().findViewById<TextView>(R.id.txtSwitchButtonTitle).setText(R.string.dumpee_login)
            }
            else -> {}
        }
    }

    /**
     * Old errors are cleared first, so an error only stays visible if its field still fails on
     * this attempt.
     */
    private fun validateCredential(): Boolean {
        this.requireView().findViewById<TextInputLayout>(R.id.inputPhoneNumber).isErrorEnabled = false
        this.requireView().findViewById<TextInputLayout>(R.id.inputPhoneNumber).error = null
        this.requireView().findViewById<TextInputLayout>(R.id.inputEmail).isErrorEnabled = false
        this.requireView().findViewById<TextInputLayout>(R.id.inputEmail).error = null
        this.requireView().findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = false
        this.requireView().findViewById<TextInputLayout>(R.id.inputPassword).error = null

        var isValid = true
        // Only the visible input is checked, the same test login() uses to pick its route, so the
        // value sent is always the one validated.
        if (this.requireView().findViewById<LinearLayout>(R.id.viewPhone).visibility == View.VISIBLE) {
            val phoneNumber = this.requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber).text.toString()
                    .let { if (it.isEmpty()) null else Global.getPhoneNumber(it) }
            if (phoneNumber == null) {
                isValid = false
                this.requireView().findViewById<TextInputLayout>(R.id.inputPhoneNumber).isErrorEnabled = true
                this.requireView().findViewById<TextInputLayout>(R.id.inputPhoneNumber).error = this.getString(R.string.invalid_phone_number)
            }
        } else {
            val emailAddress = this.requireView().findViewById<TextInputEditText>(R.id.edtEmail).text.toString()
            if (!Global.isEmailValid(emailAddress)) {
                isValid = false
                this.requireView().findViewById<TextInputLayout>(R.id.inputEmail).isErrorEnabled = true
                this.requireView().findViewById<TextInputLayout>(R.id.inputEmail).error = this.getString(R.string.invalid_email)
            }
        }

        val password = this.requireView().findViewById<TextInputEditText>(R.id.edtPassword).text.toString()
        // For example, "abc12" has 5 characters and fails, while "abc123" passes; the password
        // error can show together with a phone or e-mail error.
        if (password.length < 6) {
            isValid = false
            this.requireView().findViewById<TextInputLayout>(R.id.inputPassword).isErrorEnabled = true
            this.requireView().findViewById<TextInputLayout>(R.id.inputPassword).error = this.getString(R.string.must_be_least_of_6_characters)
        }

        // True only when every check passed.
        return isValid
    }

    private fun login() {
        // The HUD is either dismissed here on a failed lookup or handed to the login overload,
        // whose failure listener dismisses it.
        val progressHUD = showProgressHUD(this.loginActivity)

        val password = this.requireView().findViewById<TextInputEditText>(R.id.edtPassword).text.toString()

        // Async callbacks reach the fragment only through this reference, so a screen destroyed
        // mid-request is skipped instead of used.
        val weakObject = WeakReference(this)
        if (this.requireView().findViewById<LinearLayout>(R.id.viewPhone).visibility == View.VISIBLE) {

            // Phone logins are resolved to the account's e-mail address first
            val phoneNumber = Global.getPhoneNumber(this.requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber).text.toString())!!
            FDatabaseManager.getInstance().getEmailFromPhoneNumber(phoneNumber) {
                val emailAddress = it
                if (emailAddress != null) {
                    weakObject.get()?.login(emailAddress, password, progressHUD)
                    // Credentials are stored as soon as an e-mail is resolved, without waiting for
                    // the sign-in result, unless the screen has gone meanwhile. The e-mail, not the
                    // typed phone number, is what gets saved.
                    weakObject.get()?.takeIf { it.view != null }?.processSaveCredential(emailAddress, password)
                } else {
                    // No account matched the phone number, so the spinner stops and a generic
                    // invalid-credential toast is shown.
                    progressHUD.dismiss()
                    Toast.makeText(weakObject.get()?.loginActivity, R.string.invalid_login_credential, Toast.LENGTH_LONG).show()
                }
            }
        } else {
            val emailAddress = this.requireView().findViewById<TextInputEditText>(R.id.edtEmail).text.toString()
            this.login(emailAddress, password, progressHUD)
            // On the e-mail route the credentials are saved right after sign-in starts, before its
            // result is known.
            this.processSaveCredential(emailAddress, password)
        }
    }

    /**
     * Does nothing unless the rememberMe box exists and is checked; otherwise any previous saved
     * Login is left in place.
     */
    private fun processSaveCredential(userName: String, password: String) {
        val rememberMe = this.requireView().findViewById<AppCompatCheckBox>(R.id.rememberMe)
        if (rememberMe != null && rememberMe.isChecked) {

            // The when has no else, so it must cover every user type, and ADMIN gets a null alias.
            val alias = when (this.userType) {
                UserType.DUMPSTER -> {
                    "DumpsterAlias"
                }
                UserType.DUMPEE -> {
                    "DumpeeAlias"
                }
                UserType.ADMIN -> {
                    null
                }
            }

            val login = Login(userName, password, alias)
            // Only DUMPEE goes to dumpeeUser; every other type, ADMIN included, is written to
            // dumpsterUser.
            if (this.userType == UserType.DUMPEE) {
                AppManager
                        .getInstance()
                        .dumpeeUser = login
            } else {
                AppManager
                        .getInstance()
                        .dumpsterUser = login
            }
        }
    }

    /**
     * Reads the saved Login for the current type; with none saved, or for a type other than
     * DUMPSTER or DUMPEE, the fields are left as they are.
     */
    private fun loadSaveUser() {
        var login: Login? = null
        when (this.userType) {
            UserType.DUMPSTER -> {
                login = AppManager.getInstance().dumpsterUser
            }
            UserType.DUMPEE -> {
                login = AppManager.getInstance().dumpeeUser
            }
            else -> {}
        }

        if (login?.userName != null) {
            if (login.userName!!.contains("@")) {
                this.requireView().findViewById<TextInputEditText>(R.id.edtEmail).setText(login.userName)
                this.requireView().findViewById<LinearLayout>(R.id.viewPhone).visibility = View.GONE
                this.requireView().findViewById<LinearLayout>(R.id.viewEmail).visibility = View.VISIBLE
            } else {
                this.requireView().findViewById<TextInputEditText>(R.id.edtPhoneNumber).setText(login.userName)
                this.requireView().findViewById<LinearLayout>(R.id.viewPhone).visibility = View.VISIBLE
                this.requireView().findViewById<LinearLayout>(R.id.viewEmail).visibility = View.GONE
            }
        }

        // The password is filled on its own check, so it is restored even when the user name is
        // null.
        if (login?.password != null) {
            this.requireView().findViewById<TextInputEditText>(R.id.edtPassword).setText(login.password)
        }
    }

    /**
     * Starts asynchronous Firebase e-mail and password sign-in; either the failure listener or the
     * success listener runs for the task.
     */
    private fun login(email: String, password:String, progressHUD: KProgressHUD) {
        val weakObject = WeakReference(this)
        FirebaseAuth
                .getInstance()
                .signInWithEmailAndPassword(email, password)
                .addOnFailureListener(object : OnFailureListener {

                    override fun onFailure(exception: Exception) {
                        // The spinner is dismissed before the fragment is checked, so it still
                        // goes away if the fragment is no longer reachable.
                        progressHUD.dismiss()

                        // The error dialog is shown only if the fragment and its loginActivity can
                        // still be reached.
                        val loginActivity = weakObject.get()?.loginActivity ?: return
                        Global.showErrorDialog(loginActivity, exception.message)
                    }
                })
                .addOnSuccessListener(LoginSuccessListener(this, progressHUD, weakObject))
    }

}
