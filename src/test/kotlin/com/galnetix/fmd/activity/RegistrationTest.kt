/*
 * Walks RegisterActivity's wizard under Robolectric, from the start screen's Register button
 * through each step, and checks what each step writes to FirebaseAuth, FirebaseDatabase and
 * RegistrationFunctions.outbox. openWizard reaches the wizard and leaves the login activity in the
 * login field, so a test can return to it after the wizard finishes. Helpers take the activity and
 * the id of the fragment container, defaulting to the wizard's viewContainer, and each action is
 * followed by AppDriver.idle(500) so the next step is in place before it is read. Verification
 * codes are read back from the outbox rather than typed by hand, and dialogs are answered through
 * whichever AlertDialog is showing last.
 */
package com.galnetix.fmd.activity

import android.app.Activity
import android.content.DialogInterface
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import backend.RegistrationFunctions
import com.braintreepayments.cardform.view.CardForm
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.fragment.auth.login.LoginCreditCardFragment
import com.galnetix.fmd.fragment.auth.register.RegisterPaymentMethod
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.HashUtils
import com.galnetix.fmd.utils.UserType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.jaredrummler.materialspinner.MaterialSpinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RegistrationTest {
    /**
     * Holds the LoginActivity that openWizard reached; it stays alive behind the wizard and is
     * used again for sign-in after registration.
     */
    private lateinit var login: Activity

    @Before
    fun setUp() = Accounts.reset()

    /**
     * Finds the fragment shown in the given container; the !! operators throw if the container
     * holds no fragment or the fragment has no view yet.
     */
    private fun screen(a: Activity, container: Int = R.id.viewContainer): View =
            (a as BaseActivity).supportFragmentManager.findFragmentById(container)!!.view!!

    /**
     * Returns the current step's fragment name, compared against names such as
     * "RegisterVerifyCode" to tell where the wizard is.
     */
    private fun step(a: Activity) = AppDriver.fragmentName(a, R.id.viewContainer)

    private fun click(a: Activity, id: Int, container: Int = R.id.viewContainer) {
        screen(a, container).findViewById<View>(id).performClick()
        AppDriver.idle(500)
    }

    private fun type(a: Activity, id: Int, text: String, container: Int = R.id.viewContainer) {
        screen(a, container).findViewById<EditText>(id).setText(text)
        AppDriver.idle(500)
    }

    /**
     * Null when the layout shows no error, which the tests use to check that an error has been
     * cleared.
     */
    private fun error(a: Activity, id: Int) = screen(a).findViewById<TextInputLayout>(id).error?.toString()

    /**
     * Picks the most recently shown AlertDialog that is still showing, skipping dismissed ones;
     * throws NoSuchElementException if none is showing.
     */
    private fun dialog() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last { it.isShowing }

    private fun answer(button: Int = DialogInterface.BUTTON_POSITIVE) {
        dialog().getButton(button).performClick()
        AppDriver.idle(500)
    }

    /**
     * Takes the last code sent to that number, so after a resend it is the newest one; the number
     * is given in its stored form with the leading 1, as in "15551234567".
     */
    private fun code(phone: String) = RegistrationFunctions.outbox.last { it.phoneNumber == phone }.code

    private fun user(uid: String) = FirebaseDatabase.read("users/$uid")

    /** From the start screen through Register and the role to the phone step. */
    private fun openWizard(dumpee: Boolean): RegisterActivity {
        login = AppDriver.waitForNext(AppDriver.launch(), 3000)!!
        // Both clicks target loginViewContainer because those screens belong to LoginActivity;
        // follow then returns the RegisterActivity that the role click started.
        click(login, R.id.buttonRegister, R.id.loginViewContainer)
        click(login, if (dumpee) R.id.buttonDumpee else R.id.buttonDumpster, R.id.loginViewContainer)
        return AppDriver.follow(login) as RegisterActivity
    }

    @Test
    fun dumpsterRegistersThroughEveryStepThenSignsInByPhone() {
        // openWizard(true) starts as Dumpee; the switch button then flips the role to Dumpster,
        // and the title with it.
        val register = openWizard(true)
        val title = register.findViewById<TextView>(R.id.txtRegisterTitle)
        assertEquals(register.getString(R.string.dumpee_register), title.text)
        click(register, R.id.viewSwitchButton)
        assertEquals(UserType.DUMPSTER, register.userType)
        assertEquals(register.getString(R.string.dumpster_register), title.text)

        type(register, R.id.edtPhoneNumber, "5551234567")
        // Ten typed digits are shown formatted as "(555) 123-4567".
        assertEquals("(555) 123-4567", screen(register).findViewById<EditText>(R.id.edtPhoneNumber).text.toString())
        click(register, R.id.buttonNext)
        assertEquals("RegisterVerifyCode", step(register))
        // The real sleep lets the countdown's timer thread tick before idle runs its posted
        // updates; after about 1.5 s the counter reads 09 : 5 followed by one digit.
        Thread.sleep(1500)
        AppDriver.idle()
        assertTrue(screen(register).findViewById<TextView>(R.id.txtTimeCounter).text.matches(Regex("09 : 5\\d")))
        // Entering the right code verifies at once with a toast; Next then moves on to the email
        // step.
        type(register, R.id.pinView, code("15551234567"))
        assertEquals("Your phone number is verified.", ShadowToast.getTextOfLatestToast())
        click(register, R.id.buttonNext)

        type(register, R.id.edtEmail, "dan@example.com")
        click(register, R.id.buttonNext)
        type(register, R.id.edtPassword, "secret1")
        type(register, R.id.edtConfirmPassword, "secret1")
        // The account is created only when the password step passes, so this is the first point
        // where currentUser exists.
        click(register, R.id.buttonNext)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("15551234567", user(uid).child("phoneNumber").value)
        val stored = user(uid).child("password").value as String
        // The stored password is neither the plain text nor its bare SHA-256, yet
        // Accounts.hashMatches accepts it for "secret1".
        assertTrue(stored != HashUtils.sha256("secret1") && Accounts.hashMatches(stored, "secret1"))
        // phone_emails maps the number to the email, which a later phone sign-in looks up.
        assertEquals("dan@example.com", FirebaseDatabase.read("phone_emails/15551234567").value)
        assertEquals(FirebaseAuth.Mail.VERIFY_EMAIL, FirebaseAuth.outbox().last { it.email == "dan@example.com" }.kind)

        type(register, R.id.edtFirstName, "Dan")
        click(register, R.id.buttonNext)
        assertEquals("Dan", user(uid).child("firstName").value)
        assertEquals("Dan", FirebaseAuth.getInstance().currentUser!!.displayName)
        assertEquals("RegisterAgreeTermPrivacy", step(register))
        assertFalse(screen(register).findViewById<View>(R.id.buttonNext).isEnabled)
        click(register, R.id.buttonAgreeCheck)
        click(register, R.id.buttonNext)
        // Confirming the terms dialog sets enabled; a second dialog then warns about the
        // unverified email, and answering it signs out and finishes the wizard.
        answer()
        assertEquals(true, user(uid).child("enabled").value)
        assertTrue(AppDriver.texts(dialog().window!!.decorView).contains(register.getString(R.string.no_verification)))
        answer()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(register.isFinishing)

        // Once the email is verified, the same account signs in by phone on the LoginActivity
        // still behind the wizard; the switch and role clicks reach the sign-in form in Dumpster
        // mode.
        FirebaseAuth.followVerificationLink("dan@example.com")
        click(login, R.id.buttonSwitchCredentialType, R.id.loginViewContainer)
        click(login, R.id.buttonDumpster, R.id.loginViewContainer)
        type(login, R.id.edtPhoneNumber, "5551234567", R.id.loginViewContainer)
        type(login, R.id.edtPassword, "secret1", R.id.loginViewContainer)
        click(login, R.id.buttonLogin, R.id.loginViewContainer)
        // The new account has no card, so sign-in stops on the card screen until one is saved.
        assertTrue((login as LoginActivity).activeFragment is LoginCreditCardFragment)
        val card = screen(login, R.id.loginViewContainer).findViewById<CardForm>(R.id.cardForm)
        card.cardEditText.setText("4242424242424242")
        // The card form takes the expiry as four digits.
        card.expirationDateEditText.setText("1230")
        card.cvvEditText.setText("123")
        click(login, R.id.btnSave, R.id.loginViewContainer)
        answer()
        assertTrue(AppDriver.follow(login) is DumpsterMainActivity)
    }

    @Test
    fun phoneStepRejectsAnInvalidOrRegisteredNumber() {
        Accounts.register("ann@example.com", phone = "(555) 123-4567")
        val register = openWizard(true)
        // The outbox size is noted so the test can show that neither rejected number triggered a
        // send.
        val sent = RegistrationFunctions.outbox.size
        type(register, R.id.edtPhoneNumber, "55512")
        click(register, R.id.buttonNext)
        assertEquals(register.getString(R.string.invalid_phone_number), error(register, R.id.inputPhoneNumber))
        type(register, R.id.edtPhoneNumber, "5551234567")
        click(register, R.id.buttonNext)
        // The raw digits typed here are refused as matching the formatted number registered for
        // ann.
        assertEquals(register.getString(R.string.already_exist_phone_number), error(register, R.id.inputPhoneNumber))
        assertEquals("RegisterPhoneNumber", step(register))
        assertEquals(sent, RegistrationFunctions.outbox.size)
    }

    @Test
    fun codeStepKeepsNextOffForAWrongCodeResendsAndCancels() {
        val register = openWizard(false)
        type(register, R.id.edtPhoneNumber, "5557654321")
        click(register, R.id.buttonNext)
        // Adding one modulo 10000 and padding to four digits always gives a different four-digit
        // code, e.g. "0412" becomes "0413" and "9999" becomes "0000".
        val wrong = String.format("%04d", (code("15557654321").toInt() + 1) % 10000)
        type(register, R.id.pinView, wrong)
        assertEquals("The code is wrong.", ShadowToast.getTextOfLatestToast())
        assertFalse(screen(register).findViewById<View>(R.id.buttonNext).isEnabled)
        // With Next disabled the click does nothing and the step stays on the code screen.
        click(register, R.id.buttonNext)
        assertEquals("RegisterVerifyCode", step(register))

        val sent = RegistrationFunctions.outbox.size
        // Resending adds exactly one entry to the outbox and names the number with a leading +1 in
        // the toast.
        click(register, R.id.buttonResendCode)
        assertEquals("A verification code was sent to +15557654321.", ShadowToast.getTextOfLatestToast())
        assertEquals(sent + 1, RegistrationFunctions.outbox.size)
        click(register, R.id.buttonCancel)
        // Cancel asks first; the negative answer keeps the wizard open and only the positive one
        // finishes it.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(register.isFinishing)
        click(register, R.id.buttonCancel)
        answer()
        assertTrue(register.isFinishing)
    }

    @Test
    fun leavingTheCodeStepBeforeItsReplyStaysOnThePhoneStep() {
        val register = openWizard(true)
        type(register, R.id.edtPhoneNumber, "5557654321")
        click(register, R.id.buttonNext)
        // No idle follows setText, so the verification reply is still pending when back is
        // pressed; the step must fall back to the phone screen, not advance.
        screen(register).findViewById<EditText>(R.id.pinView).setText(code("15557654321"))
        register.onBackPressed()
        AppDriver.idle(500)
        assertEquals("RegisterPhoneNumber", step(register))
    }

    @Test
    fun emailPasswordAndNameStepsShowTheirErrorsAndCancelSignsOut() {
        Accounts.register("ann@example.com")
        val register = openWizard(true)
        // Jumping straight to the steps skips sending a code, so the email step is reached without
        // typing one.
        register.gotoPhoneVerifyFragment("(555) 765-4321")
        AppDriver.idle()
        Thread.sleep(300) // the countdown's first tick, posted from its timer thread
        AppDriver.idle()
        register.gotoEnterEmailFragment()
        AppDriver.idle(500)
        type(register, R.id.edtEmail, "bob@")
        click(register, R.id.buttonNext)
        assertEquals(register.getString(R.string.invalid_email), error(register, R.id.inputEmail))
        // ann was registered before the wizard opened, so her address is refused as taken.
        type(register, R.id.edtEmail, "ann@example.com")
        click(register, R.id.buttonNext)
        assertEquals(register.getString(R.string.already_exist_email), error(register, R.id.inputEmail))
        type(register, R.id.edtEmail, "bob@example.com")
        click(register, R.id.buttonNext)

        type(register, R.id.edtPassword, "abc")
        type(register, R.id.edtConfirmPassword, "abc")
        click(register, R.id.buttonNext)
        // "abc" is under six characters, so the length error shows and no account is made.
        assertEquals(register.getString(R.string.must_be_least_of_6_characters), error(register, R.id.inputPassword))
        type(register, R.id.edtPassword, "secret1")
        click(register, R.id.buttonNext)
        // Once the length passes, its error clears and the mismatch shows on the confirm field,
        // which still holds "abc".
        assertNull(error(register, R.id.inputPassword))
        assertEquals(register.getString(R.string.incorrect_password), error(register, R.id.inputConfirmPassword))
        assertNull(FirebaseAuth.getInstance().currentUser)
        type(register, R.id.edtConfirmPassword, "secret1")
        click(register, R.id.buttonNext)

        // Next with both names empty puts the input_name error on the first name field.
        click(register, R.id.buttonNext)
        assertEquals(register.getString(R.string.input_name), error(register, R.id.inputFirstName))
        // A last name alone is enough; it is saved and becomes the display name.
        type(register, R.id.edtLastName, "Lee")
        click(register, R.id.buttonNext)
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        assertEquals("Lee", user(uid).child("lastName").value)
        assertEquals("Lee", FirebaseAuth.getInstance().currentUser!!.displayName)
        // Cancelling after the account exists signs the user out as well as finishing.
        click(register, R.id.buttonCancel)
        answer()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(register.isFinishing)
    }

    @Test
    fun paymentAndSizeStepsSwallowBackAndSaveTheSettings() {
        val uid = Accounts.register("ann@example.com")
        val register = openWizard(true)
        // The payment step is placed directly, so a signed-in user is set up first.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret1")
        register.replaceFragment(RegisterPaymentMethod.newInstance("", ""), true, true)
        AppDriver.idle(500)
        assertEquals(View.VISIBLE, screen(register).findViewById<View>(R.id.view_payment_options).visibility)
        click(register, R.id.button_credit_card)
        // Back on the payment step is ignored and the wizard stays there; the same holds on the
        // size step below.
        register.onBackPressed()
        assertEquals("RegisterPaymentMethod", step(register))
        click(register, R.id.button_find_dumpsters)

        assertEquals(register.getString(R.string.find_a_dumpster), register.findViewById<TextView>(R.id.txtRegisterTitle).text)
        val sizes = screen(register).findViewById<MaterialSpinner>(R.id.spinnerDumpsterSize)
        val types = screen(register).findViewById<MaterialSpinner>(R.id.spinnerWasteType)
        assertEquals(AppManager.getInstance().wasteTypes, types.getItems<String>())
        // Index 3 of the sizes is saved as the string "2.0"; index 2 of the types is saved as
        // AppManager's wasteTypes entry at 2.
        sizes.selectedIndex = 3
        types.selectedIndex = 2
        register.onBackPressed()
        assertEquals("RegisterDumpsterSizeWasteType", step(register))
        click(register, R.id.buttonNext)
        assertEquals("2.0", user(uid).child("settings/dumpsterSize").value)
        assertEquals(AppManager.getInstance().wasteTypes[2], user(uid).child("settings/wasteType").value)
        // After saving, a congratulation dialog appears, and answering it finishes the wizard.
        assertTrue(AppDriver.texts(dialog().window!!.decorView).contains(register.getString(R.string.congratulation)))
        answer()
        assertTrue(register.isFinishing)
    }
}
