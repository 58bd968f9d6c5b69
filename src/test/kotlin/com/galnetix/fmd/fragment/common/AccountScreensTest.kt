/*
 * Robolectric tests that sign a registered account in as a dumpee or an owner, pick drawer items
 * through the activity's navigation listener, and drive the profile, settings,
 * transaction-history, accounting and payment screens through their views. Every view helper reads
 * whatever fragment `main` currently shows, so `openAs` has to run before `drawer`, and `drawer`
 * before any helper. Each step that can queue work is followed by `AppDriver.idle`, so assertions
 * see the answered screen. Saved values are then read back with `FirebaseDatabase.read` and
 * compared with what the screen showed.
 */
package com.galnetix.fmd.fragment.common

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.braintreepayments.cardform.view.CardForm
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.activity.DumpeeMainActivity
import com.galnetix.fmd.activity.LoginActivity
import com.galnetix.fmd.fragment.dumpee.FilteredDumpstersListFragment
import com.galnetix.fmd.fragment.dumpee.PaymentFragment
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.UserType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.jaredrummler.materialspinner.MaterialSpinner
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The drawer's account screens, opened as a signed-in dumpee or owner. */
@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * The activity of the latest sign-in. `openAs` replaces it, so after a second `openAs` all
     * helpers read the new activity's screens.
     */
    private lateinit var main: BaseActivity

    @Before
    fun setUp() {
        Accounts.reset()
        // Granted on the application before any test opens an activity, so the app finds coarse
        // location already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
    }

    @After
    fun tearDown() {
        // `Billing.paid` is static and shared across tests; only the history test sets it true,
        // and resetting it here keeps it from reaching later tests.
        backend.Billing.paid = false
    }

    /**
     * Opens the app already signed in with the given role. The cast is needed because the helpers
     * rely on `activeFragment` and `replaceFragment`.
     */
    private fun openAs(role: UserType, email: String = "ann@example.com") {
        main = Accounts.openAppAs(email, role) as BaseActivity
    }

    /** Picks a drawer item; without waiting, the screen shows but no answer has come yet. */
    private fun drawer(item: Int, wait: Boolean = true) {
        // Calls the activity's item listener directly with the menu item, rather than opening the
        // drawer and tapping it.
        val nav = main.findViewById<NavigationView>(R.id.navView)
        (main as NavigationView.OnNavigationItemSelectedListener).onNavigationItemSelected(nav.menu.findItem(item))
        // With `wait` false, only pending fragment transactions run: the new fragment is attached
        // and has a view, but its queued lookups have not answered. The withdraw test uses this to
        // leave Accounting mid-load.
        if (wait) AppDriver.idle() else main.supportFragmentManager.executePendingTransactions()
    }

    /**
     * Throws when no fragment or view is attached, so each helper assumes a screen is showing.
     */
    private fun view(id: Int): View = main.activeFragment!!.view!!.findViewById(id)
    private fun click(id: Int) { view(id).performClick(); AppDriver.idle() }
    private fun type(id: Int, text: String) = (view(id) as EditText).setText(text)
    private fun text(id: Int) = (view(id) as TextView).text.toString()
    /**
     * Returns null when the layout shows no error; the password test relies on this after a second
     * save.
     */
    private fun error(id: Int) = (view(id) as TextInputLayout).error?.toString()
    private fun shown(id: Int) = view(id).visibility == View.VISIBLE
    /**
     * The tests compare these lists with exact expected lists, so both the order and the count of
     * texts matter.
     */
    private fun texts() = AppDriver.texts(main.activeFragment!!.view!!)

    @Test
    fun profileSavesPhotoNamesAndAPasswordThatSignsInThroughTheLoginScreen() {
        // `register` returns the new user's uid, which is used to read the user's node back.
        val uid = Accounts.register("ann@example.com")
        openAs(UserType.DUMPSTER)
        drawer(R.id.nav_profile)
        // Fields come out as email, first name, last name, phone and the Save label. The phone is
        // shown but cannot be edited.
        assertEquals(listOf("ann@example.com", "Ann", "Lee", "15551234567", "Save"), texts())
        assertFalse(view(R.id.edtPhoneNumber).isEnabled)

        click(R.id.imageViewUserPhoto)
        // Tapping the photo opens a content picker. The test then hands a temp JPEG's file Uri
        // straight back through `onActivityResult`, as a picked result would arrive.
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).nextStartedActivity.action)
        val photo = File.createTempFile("photo", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        main.activeFragment!!.onActivityResult(553, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        type(R.id.edtFirstName, "Anna")
        type(R.id.edtLastName, "Ford")
        type(R.id.edtPassword, "newpass1")
        type(R.id.edtConfirmPassword, "newpass1")
        click(R.id.btnSave)
        AppDriver.idle(500)

        // The stored password is not the typed text, so it is checked with `hashMatches`. The
        // photo field must end with the uid's path under `users`.
        val user = FirebaseDatabase.read("users/$uid")
        assertEquals("Anna" to "Ford", user.child("firstName").value to user.child("lastName").value)
        assertTrue(Accounts.hashMatches(user.child("password").value as String, "newpass1"))
        assertTrue((user.child("profilePhoto").value as String).endsWith("users/$uid.jpg"))
        assertTrue(ShadowToast.showedToast(main.getString(R.string.change_password_success)))

        // Signing out and relaunching leads to `LoginActivity`, where the new password is tried
        // through the real login path.
        FirebaseAuth.getInstance().signOut()
        val login = AppDriver.waitForNext(AppDriver.launch(), 3000) as LoginActivity
        fun loginClick(id: Int) { login.activeFragment!!.view!!.findViewById<View>(id).performClick(); AppDriver.idle() }
        // The login flow is Login, then the Dumpee role, then Email, before the credentials are
        // entered and submitted.
        loginClick(R.id.buttonLogin)
        loginClick(R.id.buttonDumpee)
        loginClick(R.id.buttonEmail)
        login.activeFragment!!.view!!.findViewById<EditText>(R.id.edtEmail).setText("ann@example.com")
        login.activeFragment!!.view!!.findViewById<EditText>(R.id.edtPassword).setText("newpass1")
        loginClick(R.id.buttonLogin)
        // Success starts the dumpee main screen, and the signed-in uid is the one whose password
        // was changed.
        assertEquals(DumpeeMainActivity::class.java.name, shadowOf(login).nextStartedActivity?.component?.className)
        assertEquals(uid, FirebaseAuth.getInstance().currentUser?.uid)
    }

    @Test
    fun aShortOrUnmatchedPasswordShowsItsErrorAndKeepsTheOldOne() {
        // The account keeps the password `register` gives it, which is "secret1" as the later
        // sign-in shows.
        Accounts.register("ann@example.com")
        openAs(UserType.DUMPEE)
        drawer(R.id.nav_profile)
        type(R.id.edtPassword, "short")
        type(R.id.edtConfirmPassword, "short")
        click(R.id.btnSave)
        // "short" has 5 characters, one under the 6 required, so the error sits on the password
        // field.
        assertEquals(main.getString(R.string.must_be_least_of_6_characters), error(R.id.inputPassword))

        type(R.id.edtPassword, "newpass1")
        type(R.id.edtConfirmPassword, "newpass2")
        click(R.id.btnSave)
        // A valid but unmatched pair clears the password error and moves the error to the confirm
        // field.
        assertNull(error(R.id.inputPassword))
        assertEquals(main.getString(R.string.incorrect_password), error(R.id.inputConfirmPassword))

        FirebaseAuth.getInstance().signOut()
        // The old password still signs in, so neither rejected save changed the stored one.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret1")
        AppDriver.idle()
        assertEquals("ann@example.com", FirebaseAuth.getInstance().currentUser?.email)
    }

    @Test
    fun settingsSaveSizeAndWasteTypeAndShowThemWhenReopened() {
        val uid = Accounts.register("ann@example.com")
        openAs(UserType.DUMPEE)
        drawer(R.id.nav_settings)
        (view(R.id.spinnerDumpsterSize) as MaterialSpinner).selectedIndex = 5
        (view(R.id.spinnerWasteType) as MaterialSpinner).selectedIndex = 2
        // Index 5 of the size spinner and index 2 of the waste-type spinner are saved as "3.0" and
        // "Construction" under the user's settings.
        click(R.id.buttonSave)
        assertEquals(main.getString(R.string.update_successful), ShadowToast.getTextOfLatestToast())
        assertEquals(mapOf("dumpsterSize" to "3.0", "wasteType" to "Construction"), FirebaseDatabase.read("users/$uid/settings").value)

        // Leaving for home and coming back rebuilds Settings, so the spinner texts must come from
        // the stored settings.
        drawer(R.id.nav_home)
        drawer(R.id.nav_settings)
        assertEquals("3.0" to "Construction", text(R.id.spinnerDumpsterSize) to text(R.id.spinnerWasteType))
    }

    @Test
    fun transactionHistoryListsPaidChargesByRole() {
        val ownerId = Accounts.register("owner@example.com")
        Accounts.register("ann@example.com")
        openAs(UserType.DUMPSTER, "owner@example.com")
        // The owner has no charges yet, so the history list starts empty.
        drawer(R.id.nav_trans_history)
        val list = view(R.id.recyclerViewTransactionHistory) as RecyclerView
        assertEquals(0, list.adapter!!.itemCount)

        // The charge is made as the dumpee, who is signed in directly rather than through the
        // screens.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret1")
        AppDriver.idle()
        val charge = JSONObject().put("amount", "22.00").put("dumpsterId", "d1").put("dumpsterUserId", ownerId)
                .put("paymentNonce", JSONObject().put("type", "stripe").put("lastFour", "4242"))
        var paid: Boolean? = null
        // Set true so the charge is accepted.
        backend.Billing.paid = true
        FDatabaseManager.getInstance().charge(charge) { ok, _ -> paid = ok }
        AppDriver.idle()
        // The callback must have run with success before the history screens are opened.
        assertEquals(true, paid)

        openAs(UserType.DUMPEE)
        drawer(R.id.nav_trans_history)
        // The dumpee's history shows the charge as a negative amount in the second text.
        assertEquals("- $22.00", texts()[1])
        openAs(UserType.DUMPSTER, "owner@example.com")
        drawer(R.id.nav_trans_history)
        // The owner sees exactly one amount: $18.00 from the $22.00 charge, 4.00 less.
        assertEquals(listOf("$18.00"), texts().filter { it.startsWith("$") })
    }

    @Test
    fun accountingShowsTheCardAndSavesTheForm() {
        val uid = Accounts.register("ann@example.com")
        openAs(UserType.DUMPEE)
        // A dumpee sees neither the balance nor the withdraw section.
        drawer(R.id.nav_accounting)
        assertFalse(shown(R.id.balanceLayout) || shown(R.id.withDrawLayout))
        // The registered account comes with a stored card whose number ends in 4242.
        assertEquals(main.getString(R.string.your_card_number_is_ending_of, "4242"), text(R.id.txtCardNumberTitle))

        val form = view(R.id.cardForm) as CardForm
        form.cardEditText.setText("5555555555554444")
        form.expirationDateEditText.setText("1131")
        form.cvvEditText.setText("321")
        click(R.id.btnSave)
        assertEquals(main.getString(R.string.your_card_number_is_ending_of, "4444"), text(R.id.txtCardNumberTitle))
        // Expiry typed as "1131" is stored as "11/31", and the saved card becomes the default. The
        // title then shows the new last four, 4444.
        assertEquals(mapOf("number" to "5555555555554444", "cvv" to "321", "expire" to "11/31", "isDefault" to true),
                FirebaseDatabase.read("users/$uid/creditCard").value)

        form.cardEditText.setText("")
        form.expirationDateEditText.setText("")
        form.cvvEditText.setText("")
        click(R.id.btnSave)
        // After a save with an empty form, the screen shows "Your card is not valid." and a title
        // with an empty ending.
        assertEquals(listOf("Verify account", main.getString(R.string.your_card_number_is_ending_of, ""), "Your card is not valid.", "Save"), texts())

        openAs(UserType.DUMPSTER)
        drawer(R.id.nav_accounting)
        // An owner with no balance stored sees $0.00, is asked to verify, and cannot see Withdraw.
        assertEquals("$0.00", text(R.id.txtYourBalance))
        assertEquals(main.getString(R.string.withdraw_message_verify), text(R.id.txtWitdrawMessage))
        assertFalse(shown(R.id.withDrawLayout))
        // Verifying starts with Stripe's own tokenising, which can't reach its server here: the progress goes and its error shows.
        click(R.id.btnVerifyStripeAccount)
        // Waits for the progress dialog to go before checking that the screen stayed on Accounting
        // with a toast.
        waitForProgress()
        assertTrue(main.activeFragment is AccountingFragment)
        assertNotNull(ShadowToast.getTextOfLatestToast())
    }

    /**
     * Takes the latest dialog as the progress HUD, so it must be called right after the click that
     * showed it.
     */
    private fun waitForProgress() {
        val hud = ShadowDialog.getLatestDialog()
        // Polls up to 200 times, 50 ms apart with an idle each round, which gives about ten
        // seconds before the assertion fails.
        repeat(200) { if (hud.isShowing) { Thread.sleep(50); AppDriver.idle() } }
        assertFalse(hud.isShowing)
    }

    @Test
    fun withdrawChecksComeBeforeTheRefusedTransfer() {
        val uid = Accounts.register("ann@example.com")
        val users = FirebaseDatabase.getInstance().reference.child("users/$uid")
        // The account id and a 5.5 balance are written straight to the user's node before the app
        // opens.
        users.updateChildren(mapOf("stripeAccount" to "acct_1", "balance" to mapOf("currentValue" to 5.5)))
        openAs(UserType.DUMPSTER)
        // Leaving Accounting before the account lookup answers keeps the app running.
        drawer(R.id.nav_accounting, wait = false)
        drawer(R.id.nav_profile)
        // Coming back to Accounting after the interrupted load must show the answered screen.
        drawer(R.id.nav_accounting)
        // retrieveStripeAccount refuses, so the screen asks to verify and keeps Withdraw hidden; its button still runs its checks.
        assertEquals(main.getString(R.string.withdraw_message_verify), text(R.id.txtWitdrawMessage))
        assertFalse(shown(R.id.withDrawLayout))
        // With a 5.5 balance, Withdraw opens a dialog whose message is `withdraw_below` filled
        // with "5.0".
        click(R.id.btnWithdraw)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.withdraw_below, "5.0"), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.dismiss()

        // The balance is raised to 110 and the app reopened, so Accounting reloads it.
        users.child("balance/currentValue").setValue(110)
        openAs(UserType.DUMPSTER)
        drawer(R.id.nav_accounting)
        // The stored 110 is shown as $90.00.
        assertEquals("$90.00", text(R.id.txtYourBalance))
        // 4.99 and 90.01 are both refused with the same error: one lies below the accepted range
        // and the other above the $90.00 shown.
        for (amount in listOf("4.99", "90.01")) {
            type(R.id.edtAmount, amount)
            click(R.id.btnWithdraw)
            // The field is reformatted with a "$" prefix even when the amount is refused.
            assertEquals("$" + amount, text(R.id.edtAmount))
            assertEquals(main.getString(R.string.amount_withdraw), (view(R.id.edtAmount) as EditText).error?.toString())
        }
        // 50 passes the field checks and clears the error, so the refusal comes from the transfer
        // itself.
        type(R.id.edtAmount, "50")
        click(R.id.btnWithdraw)
        assertNull((view(R.id.edtAmount) as EditText).error)
        assertEquals("The withdrawal of $50.00 was refused: payments can't be made here.", ShadowToast.getTextOfLatestToast())
        // The refused transfer leaves the stored balance at 110, read back as a Long.
        assertEquals(110L, FirebaseDatabase.read("users/$uid/balance/currentValue").value)

        // With a Stripe account a card is tokenised first, which fails here: the stored card stays.
        val form = view(R.id.cardForm) as CardForm
        form.cardEditText.setText("5555555555554444")
        form.expirationDateEditText.setText("1131")
        form.cvvEditText.setText("321")
        click(R.id.btnSave)
        waitForProgress()
        // The stored number is still the registered 4242 card, not the one typed.
        assertEquals("4242424242424242", FirebaseDatabase.read("users/$uid/creditCard/number").value)
    }

    @Test
    fun paymentFragmentShowsItsOptionsAndTogglesTheCardForm() {
        Accounts.register("ann@example.com")
        openAs(UserType.DUMPEE)
        // Opened directly with a token string and an empty dumpster and rent.
        main.replaceFragment(PaymentFragment.newInstance("token", Dumpster(), Rent()))
        AppDriver.idle()
        // Four payment options are offered, plus Cancel.
        assertEquals(listOf("Credit card", "PayPal", "Venmo", "Google Pay", "Cancel"), texts())
        click(R.id.buttonCreditCard)
        assertTrue(shown(R.id.cardForm))
        // Opening the card form hides the other three payment buttons, and a second tap on Credit
        // card closes the form again.
        assertFalse(shown(R.id.buttonPaypal) || shown(R.id.buttonVenmo) || shown(R.id.buttonGooglePay))
        click(R.id.buttonCreditCard)
        assertFalse(shown(R.id.cardForm))
        // Cancel goes back to the filtered dumpster list.
        click(R.id.buttonCancel)
        assertTrue(main.activeFragment is FilteredDumpstersListFragment)
    }
}
