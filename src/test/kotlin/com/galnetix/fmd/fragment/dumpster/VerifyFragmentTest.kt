/*
 * Exercises the identity verification form an owner reaches from accounting. setUp gives a fresh
 * user a stored account id, opens accounting from the drawer, taps its verify button and keeps the
 * fragment that then shows. On each save the form's checks run in a fixed order: the seven text
 * fields in the order of the fields list, then date of birth, the document photo, the SSN length
 * and finally the terms box. The first test walks that order one step at a time. The second fills
 * the whole form, goes through the terms screen and then feeds an upload result straight into the
 * submit callback.
 */
package com.galnetix.fmd.fragment.dumpster

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.support.design.widget.NavigationView
import android.support.design.widget.TextInputLayout
import android.support.v7.widget.AppCompatCheckBox
import android.view.View
import android.webkit.WebView
import android.widget.AutoCompleteTextView
import android.widget.EditText
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.DumpsterMainActivity
import com.galnetix.fmd.fragment.common.AccountingFragment
import com.galnetix.fmd.fragment.common.ToSFragment
import com.galnetix.fmd.utils.UserType
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Calendar

/** Identity verification, opened from an owner's accounting screen once they have a Stripe account. */
@RunWith(RobolectricTestRunner::class)
class VerifyFragmentTest {
    private lateinit var main: DumpsterMainActivity
    private lateinit var verify: VerifyFragment

    @Before
    fun setUp() {
        Accounts.reset()
        val uid = Accounts.register("ann@example.com")
        FirebaseDatabase.getInstance().reference.child("users/$uid/stripeAccount").setValue("acct_1")
        main = Accounts.openAppAs("ann@example.com", UserType.DUMPSTER) as DumpsterMainActivity
        val nav = main.findViewById<NavigationView>(R.id.navView)
        main.onNavigationItemSelected(nav.menu.findItem(R.id.nav_accounting))
        AppDriver.idle()
        click(R.id.btnVerifyStripeAccount)
        verify = main.activeFragment as VerifyFragment
    }

    /**
     * The !! throws if no fragment is active or its view isn't created; the helpers read whichever
     * screen is shown.
     */
    private fun view(id: Int): View = main.activeFragment!!.view!!.findViewById(id)
    private fun click(id: Int) { view(id).performClick(); AppDriver.idle() }
    private fun type(id: Int, text: String) = (view(id) as EditText).setText(text)
    /**
     * Gives an empty string when the layout shows no error.
     */
    private fun error(id: Int) = (view(id) as TextInputLayout).error?.toString().orEmpty()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private val tosBox get() = view(R.id.checkboxTos) as AppCompatCheckBox

    /**
     * Opens the date dialog, checks that it starts 18 years before the current year, and accepts
     * that date unchanged.
     */
    private fun pickDateOfBirth() {
        click(R.id.buttonSelectDate)
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 18, dialog.datePicker.year)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
    }

    private fun pickDocument() {
        // The add button asks the system for content; no chooser can answer here, so the test
        // calls onActivityResult itself.
        click(R.id.buttonAddImage)
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).nextStartedActivity.action)
        val photo = File.createTempFile("id-card", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // The result is delivered with request code 553 and RESULT_OK, after which the document
        // preview must be visible.
        verify.onActivityResult(553, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        assertEquals(View.VISIBLE, view(R.id.docImage).visibility)
    }

    /**
     * Each entry pairs an edit id, its layout and its error text with a value that clears the
     * error; "123" passes the empty check but is one digit short, so it fails the length check
     * later.
     */
    private val fields = listOf(
            Triple(R.id.edtFirstName, R.id.firstNameLayout, R.string.verify_error_first_name) to "Ann",
            Triple(R.id.edtLastName, R.id.lastNameLayout, R.string.verify_error_last_name) to "Lee",
            Triple(R.id.edtSsnLast4, R.id.ssnLast4Layout, R.string.verify_error_ssn_4_last) to "123",
            Triple(R.id.edtCity, R.id.cityLayout, R.string.verify_error_city) to "Mobile",
            Triple(R.id.edtAddress, R.id.addressLayout, R.string.verify_error_address) to "1 Main St",
            Triple(R.id.edtPostcode, R.id.postcodeLayout, R.string.verify_error_post_code) to "36602",
            Triple(R.id.edtState, R.id.stateLayout, R.string.verify_error_state) to "Alabama")

    @Test
    fun eachMissingOrWrongFieldStopsSaveWithItsMessage() {
        val states = (view(R.id.edtState) as AutoCompleteTextView).adapter
        // The state field suggests 51 names, with Alabama first.
        assertEquals(51 to "Alabama", states.count to states.getItem(0))
        for ((ids, value) in fields) {
            // Each save reports the first field still empty, so the errors appear one at a time in
            // list order.
            click(R.id.btnSave)
            assertEquals(main.getString(ids.third), error(ids.second))
            type(ids.first, value)
            // Typing a value clears the error at once, with no save needed.
            assertEquals("", error(ids.second))
        }
        // Emptying a field again brings its error back immediately.
        type(R.id.edtCity, "")
        assertEquals(main.getString(R.string.verify_error_city), error(R.id.cityLayout))
        type(R.id.edtCity, "Mobile")

        click(R.id.btnSave)
        assertEquals(main.getString(R.string.verify_error_dob), error(R.id.dateLayout))
        pickDateOfBirth()
        assertEquals("", error(R.id.dateLayout))
        click(R.id.btnSave)
        // The document check and the checks after it report by toast instead of on a field layout.
        assertEquals(main.getString(R.string.verify_error_document), toast())
        pickDocument()
        click(R.id.btnSave)
        assertEquals(main.getString(R.string.verify_error_ssn_4_last_correct), toast())
        // Four digits pass the length check, leaving only the terms box.
        type(R.id.edtSsnLast4, "1234")
        click(R.id.btnSave)
        assertEquals(main.getString(R.string.verify_error_tos), toast())
    }

    @Test
    fun termsBoxOpensTheTermsAndAValidSaveEndsAtStripesRefusal() {
        // Every field gets a passing value before any save.
        for ((ids, value) in fields) type(ids.first, value)
        type(R.id.edtSsnLast4, "1234")
        pickDateOfBirth()
        pickDocument()

        click(R.id.checkboxTos)
        // The checkbox opens the terms as a child fragment tagged "TosFragment" instead of ticking
        // at once.
        val tos = verify.childFragmentManager.findFragmentByTag("TosFragment") as ToSFragment
        val web = tos.view!!.findViewById<WebView>(R.id.webView)
        assertEquals(main.getString(R.string.tos_resource_path), shadowOf(web).lastLoadedUrl)
        tos.view!!.findViewById<View>(R.id.btnCancel).performClick()
        AppDriver.idle()
        // Cancel leaves the box unticked; only accepting on the terms screen ticks it.
        assertFalse(tosBox.isChecked)
        click(R.id.checkboxTos)
        val tos2 = verify.childFragmentManager.findFragmentByTag("TosFragment") as ToSFragment
        tos2.view!!.findViewById<View>(R.id.btnYes).performClick()
        AppDriver.idle()
        assertTrue(tosBox.isChecked)

        // Stripe's own upload can't reach its server here: it fails, the progress goes and the form stays.
        click(R.id.btnSave)
        val hud = ShadowDialog.getLatestDialog()
        // Waits up to 200 rounds of 50 ms, about ten seconds, for the progress dialog to close
        // after the upload fails.
        repeat(200) { if (hud.isShowing) { Thread.sleep(50); AppDriver.idle() } }
        assertFalse(hud.isShowing)
        // The failure shows no toast and keeps the form open.
        assertNull(toast())
        assertTrue(main.activeFragment === verify)

        // What a finished upload hands on: the verifyStripeConnect function refuses, and the screen shows it.
        VerifyFragmentSubmitFileUploadedClosure("acct_1", verify).invoke("file_1")
        // The callback was fed a file id for the stored account id, as a finished upload would
        // hand it on.
        AppDriver.idle()
        // The refusal names the user from the form's name fields, and the screen returns to
        // accounting.
        assertEquals("The identity of Ann Lee was not sent for verification: payments can't be made here.", toast())
        assertTrue(main.activeFragment is AccountingFragment)
    }
}
