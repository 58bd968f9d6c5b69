/*
 * Handles a successful Firebase sign-in by checking email verification, loading the app's user
 * record and routing the login activity. Unverified users are signed out and shown an error
 * dialog. For verified users the record is fetched from FDatabaseManager, and a missing record
 * also signs out, with a toast. The user type is read through the strong fragment reference, while
 * navigation and UI go through the weak reference, so nothing is shown once that fragment has been
 * released.
 */
package com.galnetix.fmd.fragment.auth.login

import android.widget.Toast
import com.google.android.gms.tasks.OnSuccessListener
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD
import java.lang.ref.WeakReference

class LoginSuccessListener(private val loginFragment: LoginCredentialFragment, private val hud: KProgressHUD, private val weakReference: WeakReference<LoginCredentialFragment>) : OnSuccessListener<AuthResult> {

    override fun onSuccess(authResult: AuthResult) {
        if (authResult.user.isEmailVerified) {
            // The progress HUD stays up until this lookup returns and is dismissed whether or not
            // a record was found.
            FDatabaseManager.getInstance().getUserInformation(authResult.user.uid) { customUser ->
                hud.dismiss()
                if (customUser != null) {
                    AppManager.getInstance().currentUser = customUser
                    AppManager.getInstance().userType = loginFragment.userType
                    // A user with no saved card goes to card setup first, and that screen opens
                    // the main activity itself after saving.
                    if (customUser.creditCard == null) {
                        weakReference.get()?.loginActivity?.gotoCreditCardSetupFragment()
                    } else {
                        weakReference.get()?.loginActivity?.gotoMainActivity()
                    }
                } else {
                    FirebaseAuth.getInstance().signOut()
                    // If the fragment is gone, the return leaves the lambda without a toast, but
                    // the sign-out above has already run.
                    Toast.makeText(weakReference.get()?.loginActivity ?: return@getUserInformation, R.string.invalid_login_credential, Toast.LENGTH_LONG).show()
                }
            }

        } else {
            hud.dismiss()
            FirebaseAuth.getInstance().signOut()
            // Returns from onSuccess with no dialog if the fragment is gone; dismissing the HUD
            // and signing out have already happened.
            Global.showErrorDialog(weakReference.get()?.loginActivity ?: return,
                    R.string.no_verification_description
            )
        }
    }

}
