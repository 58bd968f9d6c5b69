/*
 * Exercises LoginActivity's sign-in screens under Robolectric, starting each test from a real
 * launch through Login and a role. openSignIn leaves the credential fragment active, and signIn
 * switches it to email mode before typing, so tests that type without signIn use the phone form.
 * Results are read from FirebaseAuth, FirebaseDatabase, AppManager, shared preferences, toasts,
 * dialogs and the next started activity. The helpers all resolve ids in the active fragment's
 * view, so they follow the screen whenever the fragment changes.
 */
package com.galnetix.fmd.fragment.auth.login

import android.preference.PreferenceManager
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.braintreepayments.cardform.view.CardForm
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.DumpeeMainActivity
import com.galnetix.fmd.activity.DumpsterMainActivity
import com.galnetix.fmd.activity.LoginActivity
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
import org.robolectric.shadows.ShadowToast

/** The sign-in screens, reached from the app's launch through Login and a role. */
@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private lateinit var login: LoginActivity

    @Before
    fun setUp() = Accounts.reset()

    private fun view(id: Int): View = login.activeFragment!!.view!!.findViewById(id)
    private fun click(id: Int) { view(id).performClick(); AppDriver.idle() }
    /**
     * Unlike click, no idle follows; the text is set at once.
     */
    private fun type(id: Int, text: String) = (view(id) as EditText).setText(text)
    private fun text(id: Int) = (view(id) as EditText).text.toString()
    private fun error(id: Int) = (view(id) as TextInputLayout).error?.toString()
    private fun started() = shadowOf(login).nextStartedActivity?.component?.className
    /**
     * Casts the latest dialog of any kind, so it throws ClassCastException if that dialog is not
     * an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Reads the dialog's standard message view.
     */
    private fun dialogMessage() = dialog().findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun openSignIn(role: UserType) {
        login = AppDriver.waitForNext(AppDriver.launch(), 3000) as LoginActivity
        click(R.id.buttonLogin)
        click(if (role == UserType.DUMPEE) R.id.buttonDumpee else R.id.buttonDumpster)
        assertTrue(login.activeFragment is LoginCredentialFragment)
    }

    private fun signIn(email: String, password: String, remember: Boolean = false) {
        // buttonEmail switches the form from phone number to email before the fields are filled.
        click(R.id.buttonEmail)
        type(R.id.edtEmail, email)
        type(R.id.edtPassword, password)
        // rememberMe is a toggle, so passing true clicks it once from its current state.
        if (remember) click(R.id.rememberMe)
        click(R.id.buttonLogin)
    }

    @Test
    fun emailSignInLoadsTheRecordAndOpensTheChosenRolesMainScreen() {
        val uid = Accounts.register("ann@example.com")
        openSignIn(UserType.DUMPSTER)
        // The role is switched to Dumpee on the sign-in screen, so the Dumpee main screen opens
        // even though Dumpster was picked first.
        click(R.id.viewSwitchButton)
        signIn("ann@example.com", "secret1")

        assertEquals(DumpeeMainActivity::class.java.name, started())
        assertEquals(uid, AppManager.getInstance().currentUser?.uid)
        assertEquals("Ann", AppManager.getInstance().currentUser?.firstName)
        assertEquals(UserType.DUMPEE, AppManager.getInstance().userType)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser?.uid)
    }

    @Test
    fun signInWritesThePushTokenTheMessagingServiceGot() {
        val uid = Accounts.register("ann@example.com")
        openSignIn(UserType.DUMPEE)
        // The messaging token is known before sign-in but not yet in the record; sign-in writes it
        // there.
        val token = AppManager.getInstance().fcmToken
        assertNotNull(token)
        assertNull(FirebaseDatabase.read("users/$uid/fcmToken").value)
        signIn("ann@example.com", "secret1")
        assertEquals(token, FirebaseDatabase.read("users/$uid/fcmToken").value)
    }

    @Test
    fun badInputWrongPasswordAndUnverifiedEmailSignNobodyIn() {
        Accounts.register("ann@example.com")
        Accounts.register("bob@example.com", verified = false)
        openSignIn(UserType.DUMPEE)
        // Both checks run on the same click, so both errors show and nobody is signed in.
        signIn("ann@example", "12345")
        assertEquals(login.getString(R.string.invalid_email), error(R.id.inputEmail))
        assertEquals(login.getString(R.string.must_be_least_of_6_characters), error(R.id.inputPassword))

        signIn("ann@example.com", "secret2")
        // A wrong password shows the error's message in a dialog and leaves nobody signed in.
        assertEquals("The password is wrong.", dialogMessage())
        assertNull(FirebaseAuth.getInstance().currentUser)

        // bob's email is unverified, so sign-in is refused with a dialog, nothing starts, and no
        // non-alert dialog is left showing.
        signIn("bob@example.com", "secret1")
        assertEquals(login.getString(R.string.no_verification_description), dialogMessage())
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertNull(started())
        assertTrue(ShadowDialog.getShownDialogs().none { it !is AlertDialog && it.isShowing })
    }

    @Test
    fun phoneSignInResolvesTheEmailOfTheNumber() {
        Accounts.register("ann@example.com", phone = "(555) 123-4567")
        openSignIn(UserType.DUMPSTER)
        // An unknown number resolves to no email and gives the invalid credential toast.
        type(R.id.edtPhoneNumber, "5559876543")
        type(R.id.edtPassword, "secret1")
        click(R.id.buttonLogin)
        assertEquals(login.getString(R.string.invalid_login_credential), ShadowToast.getTextOfLatestToast())
        assertNull(FirebaseAuth.getInstance().currentUser)

        type(R.id.edtPhoneNumber, "5551234567")
        assertEquals("(555) 123-4567", text(R.id.edtPhoneNumber))
        click(R.id.buttonLogin)
        assertEquals(DumpsterMainActivity::class.java.name, started())
        assertEquals("ann@example.com", FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun leavingThePhoneSignInBeforeTheLookupAnswersStillSignsIn() {
        Accounts.register("ann@example.com", phone = "(555) 123-4567")
        openSignIn(UserType.DUMPSTER)
        type(R.id.edtPhoneNumber, "5551234567")
        type(R.id.edtPassword, "secret1")
        // No idle comes between the click and back, so the lookup is still pending when the screen
        // is left; its answer still signs in and starts the main screen.
        view(R.id.buttonLogin).performClick()
        login.onBackPressed()
        AppDriver.idle()
        assertTrue(login.activeFragment is LoginUserTypeFragment)
        assertEquals(DumpsterMainActivity::class.java.name, started())
    }

    @Test
    fun rememberMeRefillsOnlyItsRoleAndUntickingForgetsIt() {
        Accounts.register("ann@example.com")
        openSignIn(UserType.DUMPEE)
        signIn("ann@example.com", "secret1", remember = true)
        assertEquals(DumpeeMainActivity::class.java.name, started())
        // The email is stored as a plain preference value but the plain password is not, although
        // the field refills with it below.
        val prefs = PreferenceManager.getDefaultSharedPreferences(login).all.values
        assertTrue("ann@example.com" in prefs)
        assertFalse("secret1" in prefs)

        FirebaseAuth.getInstance().signOut()
        openSignIn(UserType.DUMPEE)
        assertEquals("ann@example.com", text(R.id.edtEmail))
        assertEquals("secret1", text(R.id.edtPassword))
        // The remembered entry belongs to Dumpee; switching to Dumpster clears both fields.
        click(R.id.viewSwitchButton)
        assertEquals("", text(R.id.edtEmail))
        assertEquals("", text(R.id.edtPassword))

        click(R.id.viewSwitchButton)
        // After switching back, rememberMe is clicked twice; the next visit finds empty fields, so
        // the saved entry no longer refills the form.
        click(R.id.rememberMe)
        click(R.id.rememberMe)
        openSignIn(UserType.DUMPEE)
        assertEquals("", text(R.id.edtEmail))
        assertEquals("", text(R.id.edtPassword))
    }

    @Test
    fun forgotPasswordMailsAValidAddressOnly() {
        Accounts.register("ann@example.com")
        openSignIn(UserType.DUMPEE)
        click(R.id.buttonForgotPassword)
        // Forgot password replaces the credential fragment, so view now searches the reset form.
        assertTrue(login.activeFragment is ForgotPasswordFragment)
        type(R.id.edtEmail, "ann@")
        click(R.id.buttonReset)
        assertEquals(login.getString(R.string.invalid_email), error(R.id.inputEmail))

        type(R.id.edtEmail, "ann@example.com")
        click(R.id.buttonReset)
        // Only a valid address sends mail; the last outbox entry is a reset mail to it.
        assertEquals(login.getString(R.string.sent_newpassword), ShadowToast.getTextOfLatestToast())
        val mail = FirebaseAuth.outbox().last()
        assertEquals("ann@example.com" to FirebaseAuth.Mail.RESET_PASSWORD, mail.email to mail.kind)
    }

    @Test
    fun aUserWithoutACardSavesOneThenReachesTheMainScreen() {
        // withCard = false leaves the record without a card, which routes sign-in to the card
        // screen.
        val uid = Accounts.register("ann@example.com", withCard = false)
        openSignIn(UserType.DUMPSTER)
        signIn("ann@example.com", "secret1")
        assertTrue(login.activeFragment is LoginCreditCardFragment)
        // Saving an empty form only shows a toast; nothing is started.
        click(R.id.btnSave)
        assertEquals(login.getString(R.string.please_input_card_info), ShadowToast.getTextOfLatestToast())
        assertNull(started())

        val form = view(R.id.cardForm) as CardForm
        form.cardEditText.setText("4242424242424242")
        form.expirationDateEditText.setText("1230")
        form.cvvEditText.setText("123")
        click(R.id.btnSave)
        assertEquals(login.getString(R.string.payment_saved_successful), dialogMessage())
        // The card is written to the record and the main screen is started only after the success
        // dialog is confirmed.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertEquals("4242424242424242", FirebaseDatabase.read("users/$uid/creditCard/number").value)
        assertEquals(DumpsterMainActivity::class.java.name, started())
    }
}
