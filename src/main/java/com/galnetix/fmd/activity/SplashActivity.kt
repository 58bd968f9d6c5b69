/*
 * Decides where a launch goes once base data is loaded and the notification channel is registered.
 * Each onResume checks FirebaseAuth for a signed-in user with a verified email. If one exists, it
 * fetches the stored record and opens the Dumpee or Dumpster main screen only when that record is
 * enabled and has a credit card. Every other outcome opens LoginActivity after a delay. A shared
 * isRequesting flag races the database callback against an 8-second timeout so that only the first
 * to finish acts, and onDestroy clears the handler's pending posts.
 */
package com.galnetix.fmd.activity

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.UserType
import kotlinx.android.synthetic.main.activity_splash.*
import java.lang.ref.WeakReference

class SplashActivity : AppCompatActivity() {
    //---------------------------------------------------------------------------------------------
    companion object {
        /**
         * Default delay, in milliseconds, before the login screen opens.
         */
        private const val TIME_OUT_MILLISECOND = 2000L
        private const val CHANNEL_ID = "com.galnetix.fmd.notification.rent"
    }

    //---------------------------------------------------------------------------------------------
    private var isRequesting: Boolean = false
    /**
     * Posts both the timeout and the delayed navigation, so onDestroy can cancel them together.
     */
    private var handler = Handler()
    //---------------------------------------------------------------------------------------------
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        AppManager.getInstance().loadBaseData(this)
        createNotificationChannel()
    }

    //---------------------------------------------------------------------------------------------
    override fun onResume() {
        super.onResume()
        // Runs on every resume, so coming back to this screen repeats the whole check.
        txtStatus.setText(R.string.loading_user_info)

        //Check whether the user is logged in with a verified email
        FirebaseAuth.getInstance().let {
            when {
                (it.currentUser != null && it.currentUser!!.isEmailVerified) -> restoreUserSession(it.currentUser!!.uid)
                else -> showAuthenticateActivity()
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    private fun restoreUserSession(uid: String) {
        // Callbacks reach the activity weakly, so a late result after destruction does nothing.
        val activityWeakRef = WeakReference<SplashActivity>(this)
        isRequesting = true

        FDatabaseManager.getInstance().getUserInformation(uid) {
            // The timeout has already handled this launch, so a late lookup result is ignored.
            if (!isRequesting) return@getUserInformation
            isRequesting = false

            if (it != null) {
                AppManager.getInstance().currentUser = it
                // A null enabled value counts as disabled.
                if (it.enabled == true) {
                    // An enabled user without a stored card goes to login after 2 seconds instead
                    // of the main screen.
                    if (it.creditCard == null) {
                        val twoSeconds = 2 * 1000L
                        activityWeakRef.get()?.showAuthenticateActivity(twoSeconds)
                    } else {
                        //Show Dashboard (Dumpee or Dumpster)
                        activityWeakRef.get()?.showMainActivity()
                    }

                } else {
                    // Disabled accounts go to login after the same 2-second delay.
                    activityWeakRef.get()?.showAuthenticateActivity(2 * 1000)
                }
            } else {
                // No record was found for this uid.
                activityWeakRef.get()?.showAuthenticateActivity(2 * 1000)
            }
        }

        //Bail out if the requests take too long time.
        handler.postDelayed({
            // The lookup is still pending after 8 seconds, so the user is signed out; the next
            // resume then sees no current user and goes straight to login.
            if (!isRequesting) return@postDelayed
            isRequesting = false
            FirebaseAuth.getInstance().signOut()
            activityWeakRef.get()?.showAuthenticateActivity()
        }, 8 * 1000L)
    }

    //---------------------------------------------------------------------------------------------
    private fun showAuthenticateActivity(timeOut: Long = TIME_OUT_MILLISECOND) {
        val activityWeakRef = WeakReference<SplashActivity>(this)
        txtStatus.setText(R.string.loading)
        // After the delay, login is opened and this activity is finished so it leaves the back
        // stack.
        handler.postDelayed({
            val intent = Intent(this@SplashActivity, LoginActivity::class.java)
            activityWeakRef.get()?.startActivity(intent)
            activityWeakRef.get()?.finish()
        }, timeOut)
    }

    //---------------------------------------------------------------------------------------------
    private fun showMainActivity() {
        // Any user type other than DUMPEE, ADMIN included, lands on DumpsterMainActivity.
        if (AppManager.getInstance().userType == UserType.DUMPEE) {
            startActivity(Intent(this, DumpeeMainActivity::class.java))
        } else {
            startActivity(Intent(this, DumpsterMainActivity::class.java))
        }
        finish()

        // Sends the FCM token held by AppManager after navigation has been started.
        FDatabaseManager.getInstance().updateUserFCMToken(AppManager.getInstance().fcmToken)
    }

    //---------------------------------------------------------------------------------------------
    private fun createNotificationChannel() {
        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.channel_name)
            val description = getString(R.string.channel_description)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(CHANNEL_ID, name, importance)
            channel.description = description

            // Register the channel with the system
            val notificationManager: NotificationManager =
                    getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }
    //---------------------------------------------------------------------------------------------

    override fun onDestroy() {
        // Drops the pending timeout and delayed navigation so neither fires after destruction.
        handler.removeCallbacksAndMessages(null)
        System.gc()
        super.onDestroy()
    }
    //---------------------------------------------------------------------------------------------
}
