/*
 * Drives LoginActivity under Robolectric from a fresh launch of the app, checking which fragment
 * is active, what its texts say and which activity it starts next. Each test resets the test
 * accounts first, then reaches LoginActivity through AppDriver, either by waiting out the splash
 * or through Accounts.openAppAs. The small helpers all read from the active fragment's view, so
 * they work only while a fragment is shown and throw otherwise. Each click is followed by
 * AppDriver.idle so its result is in place before the next assertion.
 */
package com.galnetix.fmd.activity

import android.content.Intent
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.TextView
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.fragment.auth.login.LoginCredentialFragment
import com.galnetix.fmd.fragment.auth.login.LoginCreditCardFragment
import com.galnetix.fmd.fragment.auth.login.LoginStartFragment
import com.galnetix.fmd.fragment.auth.login.LoginUserTypeFragment
import com.galnetix.fmd.fragment.auth.register.RegisterAgreeTermPrivacy
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.UserType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** LoginActivity's start screen and routing, from the app's launch. */
@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    /**
     * Set by each test before any helper runs; the helpers throw
     * UninitializedPropertyAccessException while it is unset.
     */
    private lateinit var login: LoginActivity

    @Before
    fun setUp() = Accounts.reset()

    /**
     * Searches only the active fragment's view, so an id from an earlier screen is not found once
     * the fragment changes.
     */
    private fun view(id: Int): View = login.activeFragment!!.view!!.findViewById(id)
    private fun click(id: Int) { view(id).performClick(); AppDriver.idle() }
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Robolectric's nextStartedActivity removes the intent it returns, so each call reports a
     * different start, and null once none is left.
     */
    private fun started() = shadowOf(login).nextStartedActivity?.component?.className

    @Test
    fun startScreenLeadsThroughTheRoleScreenToSignInOrRegistration() {
        // The splash forwards to LoginActivity on its own; waitForNext is given 3000 as its bound.
        login = AppDriver.waitForNext(AppDriver.launch(), 3000) as LoginActivity
        click(R.id.buttonLogin)
        assertTrue(login.activeFragment is LoginUserTypeFragment)
        assertEquals(login.getString(R.string.dumpee_login), text(R.id.txtDumpee))
        // The same switch button flips the role screen between sign-in and registration texts, and
        // also shows or hides the register message under the Dumpster button.
        click(R.id.buttonSwitchCredentialType)
        assertEquals(login.getString(R.string.dumpee_register), text(R.id.txtDumpee))
        assertEquals(login.getString(R.string.login_underline), text(R.id.buttonSwitchCredentialType))
        assertEquals(View.VISIBLE, view(R.id.txtDumpsterRegisterMessage).visibility)
        // In registration mode, choosing a role leaves this activity for RegisterActivity and
        // stores the role in AppManager.
        click(R.id.buttonDumpster)
        assertEquals(RegisterActivity::class.java.name, started())
        assertEquals(UserType.DUMPSTER, AppManager.getInstance().userType)

        click(R.id.buttonSwitchCredentialType)
        assertEquals(login.getString(R.string.dumpster_login), text(R.id.txtDumpster))
        assertEquals(View.GONE, view(R.id.txtDumpsterRegisterMessage).visibility)
        // In sign-in mode, choosing a role stays in LoginActivity and opens the credential
        // fragment instead.
        click(R.id.buttonDumpee)
        assertTrue(login.activeFragment is LoginCredentialFragment)
        assertEquals(login.getString(R.string.dumpee_login), text(R.id.txtUserTypeTitle))
        assertEquals(UserType.DUMPEE, AppManager.getInstance().userType)

        // Two back presses leave the credential and role screens, so Register is clicked on the
        // start screen and the role screen opens in registration mode.
        login.onBackPressed()
        login.onBackPressed()
        AppDriver.idle()
        click(R.id.buttonRegister)
        assertEquals(login.getString(R.string.dumpster_register), text(R.id.txtDumpster))
    }

    @Test
    fun aReturningUserIsRoutedByTheRecordAndTheStoredRole() {
        Accounts.register("ann@example.com")
        Accounts.register("bob@example.com", withCard = false)
        AppManager.getInstance().userType = UserType.DUMPEE
        // Signing in before launch gives the splash a stored session; bob has no card, so the app
        // stops on the card screen rather than a main screen.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("bob@example.com", "secret1")
        var splash = AppDriver.launch()
        // After 1900 the splash has not moved on yet; the next 250 is enough for LoginActivity to
        // appear.
        AppDriver.idle(1900)
        assertNull(AppDriver.follow(splash))
        login = AppDriver.waitForNext(splash, 250) as LoginActivity
        assertTrue(login.activeFragment is LoginCreditCardFragment)
        // Backing out of the card screen signs the user out.
        login.onBackPressed()
        assertNull(FirebaseAuth.getInstance().currentUser)

        val main = Accounts.openAppAs("ann@example.com", UserType.DUMPSTER)
        assertTrue(main is DumpsterMainActivity)
        shadowOf(main).clearNextStartedActivities()
        // With the database offline the user record can't be read: the session survives 7900 but
        // is gone 200 later, and the start screen is shown.
        FirebaseDatabase.getInstance().goOffline()
        splash = AppDriver.launch()
        AppDriver.idle(7900)
        assertNull(AppDriver.follow(splash))
        assertNotNull(FirebaseAuth.getInstance().currentUser)
        AppDriver.idle(200)
        assertNull(FirebaseAuth.getInstance().currentUser)
        login = AppDriver.waitForNext(splash, 2000) as LoginActivity
        assertTrue(login.activeFragment is LoginStartFragment)
    }

    @Test
    fun aUserNotEnabledAgreesToTheTermsOrCancelsToTheStartScreen() {
        // ann exists but is not enabled, so opening the app lands on the terms screen.
        val uid = Accounts.register("ann@example.com", enabled = false)
        login = Accounts.openAppAs("ann@example.com", UserType.DUMPEE) as LoginActivity
        assertTrue(login.activeFragment is RegisterAgreeTermPrivacy)
        click(R.id.buttonCancel)
        assertTrue(login.activeFragment is LoginStartFragment)

        login = Accounts.openAppAs("ann@example.com", UserType.DUMPEE) as LoginActivity
        // Next stays disabled until the agree box is ticked.
        assertFalse(view(R.id.buttonNext).isEnabled)
        click(R.id.buttonAgreeCheck)
        click(R.id.buttonNext)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals(true, FirebaseDatabase.read("users/$uid/enabled").value)
        assertEquals(DumpeeMainActivity::class.java.name, started())
    }

    @Test
    fun theTermsLinkOpensTheTermsInAViewer() {
        login = AppDriver.waitForNext(AppDriver.launch(), 3000) as LoginActivity
        login.findViewById<View>(R.id.txtTermsOfService).performClick()
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The file name arrives percent-encoded in the URI, so the space is checked as %20.
        assertTrue(intent.dataString!!.contains("Terms%20and%20Conditions.pdf"))
    }
}
