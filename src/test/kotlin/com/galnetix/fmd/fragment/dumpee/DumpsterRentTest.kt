/*
 * Robolectric tests that drive the dumpee's rent flow through the real screens, from the listing's
 * detail to a stored rent. setUp signs in as the owner to add and enable one listing, then
 * registers the dumpee. Each test calls openRentScreen first, because it sets main, and every view
 * helper reads the active fragment's view through main. Stripe tokenising really runs and fails
 * here, so a paid rent is made by calling the fragment's onSuccess with a built token while the
 * billing flag is set. tearDown clears that flag so the next test starts unpaid.
 */
package com.galnetix.fmd.fragment.dumpee

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CheckBox
import android.widget.GridView
import android.widget.SeekBar
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.braintreepayments.cardform.view.CardForm
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.DumpeeMainActivity
import com.galnetix.fmd.models.AvailableModel
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.LatLng
import com.galnetix.fmd.Listings
import com.galnetix.fmd.models.UserCreditCardModel
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.UserType
import com.google.android.gms.wallet.AutoResolveHelper
import com.google.android.gms.wallet.Wallet
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.stripe.android.model.Card
import com.stripe.android.model.Token
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class DumpsterRentTest {
    private val db = FDatabaseManager.getInstance()
    private lateinit var ownerId: String
    private lateinit var dumpeeId: String
    private lateinit var dumpsterKey: String
    /**
     * Set only by openRentScreen; screen(), click(), grid() and the dialog helpers all go through
     * it.
     */
    private lateinit var main: DumpeeMainActivity

    @Before
    fun setUp() {
        Accounts.reset()
        ownerId = Accounts.register("owner@example.com", firstName = "Olga", lastName = "Owner")
        FirebaseAuth.getInstance().signInWithEmailAndPassword("owner@example.com", "secret1")
        val listing = Dumpster(ownerId, "12 Main St", "Austin", "TX", "78701", LatLng(30.27, -97.74), 10f, 3f,
                hashMapOf("Household" to true, "Yard" to true, "Metal" to false), AvailableModel("Jan 1, 2020", "Dec 31, 2040"),
                AvailableModel("08:00 AM", "05:00 PM"), true, true, listOf(), 1L, 1L, false, null, 40f)
        // The listing is added while the owner is signed in, which is why the sign-out comes after
        // these calls and before the dumpee is registered.
        db.addDumpster(listing) { _, _ -> }
        db.dumpsterEnable(true, listing.key, null)
        dumpsterKey = listing.key
        FirebaseAuth.getInstance().signOut()
        dumpeeId = Accounts.register("dee@example.com", firstName = "Dan", lastName = "Dee")
    }

    @After
    fun tearDown() {
        // The paid test sets this shared flag to true; clearing it here keeps later tests charging
        // against unpaid billing.
        backend.Billing.paid = false
    }

    /** Opens the app as the dumpee, the listing's detail from the list's dumpster, and taps Rent there. */
    private fun openRentScreen(): DumpsterRentFragment {
        main = Accounts.openAppAs("dee@example.com", UserType.DUMPEE) as DumpeeMainActivity
        var listed: Dumpster? = null
        // The callback only fills listed when AppDriver.idle() runs the pending work, so the !!
        // below depends on that idle call.
        db.getDumpsterInformation(dumpsterKey) { d, _ -> listed = d }
        AppDriver.idle()
        main.gotoDumpsterDetail(listed!!)
        AppDriver.idle()
        click(R.id.buttonRent)
        // The cast holds only if tapping Rent on the detail screen replaced the active fragment
        // with the rent screen.
        return main.activeFragment as DumpsterRentFragment
    }

    private fun screen(): View = main.activeFragment!!.view!!
    private fun click(id: Int) { screen().findViewById<View>(id).performClick(); AppDriver.idle() }
    private fun text(id: Int) = screen().findViewById<TextView>(id).text.toString()
    /**
     * GridView creates child cells only once laid out, so the grid is measured and laid out on a
     * 1080×1920 area before getChildAt can find them.
     */
    private fun grid() = screen().findViewById<GridView>(R.id.gridViewImages).also { it.measure(0, 0); it.layout(0, 0, 1080, 1920) }
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Gives null when the latest dialog is not an AlertDialog, such as the MaterialDialog chooser,
     * so a text check then fails instead of throwing.
     */
    private fun dialogText() = (ShadowDialog.getLatestDialog() as? AlertDialog)?.findViewById<TextView>(android.R.id.message)?.text?.toString()
    private fun rents() = FirebaseDatabase.read("rents").getChildrenCount()

    /** Taps the grid's add cell and answers the picker with the given number of photos. */
    private fun pickPhotos(count: Int) {
        val cells = grid()
        // The add cell is always the grid's last item, at index adapter.count - 1.
        cells.getChildAt(cells.adapter.count - 1).findViewById<View>(R.id.imageView).performClick()
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // Each temp file holds the text "jpg", which the paid test later reads back from the
        // uploaded URLs.
        val uris = (1..count).map { Uri.fromFile(File.createTempFile("photo$it", ".jpg").apply { writeText("jpg") }) }
        val data = Intent().apply {
            // The first URI seeds the ClipData and the rest are added as items, so count must be
            // at least 1 or uris[0] throws.
            clipData = ClipData.newRawUri("photos", uris[0]).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        // The result is delivered against the very intent the screen started, which is how the
        // activity routes it back to the rent fragment.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, data)
        AppDriver.idle()
    }

    /** Rent with photos and a type: confirms, and returns the payment chooser. */
    private fun rentAndConfirm(): MaterialDialog {
        click(R.id.buttonRent)
        assertEquals("Are you sure you want to continue?", dialogText())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        // After the positive button the latest dialog is the payment chooser, not the
        // confirmation.
        return ShadowDialog.getLatestDialog() as MaterialDialog
    }

    /** Lets stripe-android's request run out (it can't reach its server here) and its answer reach the screen. */
    private fun waitFor(done: () -> Boolean) {
        // The loop gives up after 60 seconds, polling every 100 ms and running queued work between
        // checks.
        val until = System.currentTimeMillis() + 60000
        while (!done() && System.currentTimeMillis() < until) { Thread.sleep(100); AppDriver.idle() }
        // Checked once more after the loop, so a timeout fails the test.
        assertTrue(done())
    }

    /**
     * Takes the last text found under the window's decor view, which is where a snackbar's message
     * sits after the content.
     */
    private fun snackbar() = AppDriver.texts(main.window.decorView).lastOrNull()

    @Test
    fun rentScreenChecksThenUnpaidStripeTry() {
        openRentScreen()
        // 3 yards available at 40 + 10% a yard.
        assertEquals("3.0", text(R.id.txtDumpsterSize))
        assertEquals("$132.00", text(R.id.txtBudget))
        // At max 5 the size was 3.0, and progress 2 gives 1.5, so each step is half a yard from
        // 0.5; the budget follows as 1.5 × 40 × 1.1 = 66.
        screen().findViewById<SeekBar>(R.id.seekbarDumpsterSize).apply { assertEquals(5, max); progress = 2 }
        assertEquals("1.5", text(R.id.txtDumpsterSize))
        assertEquals("$66.00", text(R.id.txtBudget))
        // The listing marks Metal false and leaves Construction and Concrete out, so only
        // Household and Yard are enabled.
        assertEquals(listOf(true, true, false, false, false), listOf(R.id.checkboxTypeHousehold, R.id.checkboxTypeYard,
                R.id.checkboxTypeConstruction, R.id.checkboxTypeConcrete, R.id.checkboxTypeMetal).map { screen().findViewById<CheckBox>(it).isEnabled })
        click(R.id.questionText)
        assertEquals(main.getString(R.string.rent_info_message), dialogText())

        click(R.id.buttonRent)
        // Photos are checked before waste types, so this toast comes first.
        assertEquals("Please select at least one picture.", toast())
        // Six picked: five kept, each with a delete, and the add cell after them.
        pickPhotos(6)
        assertEquals(6, grid().adapter.count)
        // Removing one of the five kept photos leaves four and the add cell, a count of 5, with
        // the add cell at index 4.
        grid().getChildAt(0).findViewById<View>(R.id.buttonRemove).performClick()
        assertEquals(5, grid().adapter.count)
        assertEquals(View.INVISIBLE, grid().getChildAt(4).findViewById<View>(R.id.buttonRemove).visibility)

        click(R.id.buttonRent)
        assertEquals("Please select at least one waste type.", toast())

        click(R.id.checkboxTypeHousehold)
        val chooser = rentAndConfirm()
        // The wallet is not ready to pay, so only Stripe is offered; the saved default card is tokenised.
        assertEquals(View.GONE, chooser.customView!!.findViewById<View>(R.id.btnPay).visibility)
        chooser.customView!!.findViewById<View>(R.id.btnStripe).performClick()
        AppDriver.idle()
        // The chooser closes at once, before the Stripe request has finished.
        assertFalse(chooser.isShowing)
        waitFor { snackbar()?.contains("Stripe") == true }
        // A failed tokenising stores no rent.
        assertEquals(0L, rents())
        // Usable for another try: Rent asks again.
        rentAndConfirm()
    }

    /**
     * The card's last four digits, 4242, are what the transaction history is expected to record.
     */
    private fun token() = Token("tok_test", false, Date(), false, Card("4242424242424242", 12, 2030, "123"))

    @Test
    fun paidRentCreatesRentWithPhotos() {
        val fragment = openRentScreen()
        // Progress 3 gives 2.0 yards, so the price is 2 × 40 × 1.1 = 88 and the available size
        // drops from 3 to 1.
        screen().findViewById<SeekBar>(R.id.seekbarDumpsterSize).progress = 3
        pickPhotos(2)
        click(R.id.checkboxTypeHousehold)
        // The chooser closes on Stripe; the card is tokenised by the test and billing paid by the test only.
        rentAndConfirm().dismiss()
        backend.Billing.paid = true
        // Calls the fragment's Stripe success callback directly, so the flow continues past
        // tokenising to the charge and the rent write.
        fragment.onSuccess(token())
        AppDriver.idle()
        assertEquals("You paid and the job has started.", dialogText())
        assertTrue(main.activeFragment is FilteredDumpstersListFragment)

        // single() also asserts that exactly one rent was written.
        val key = FirebaseDatabase.read("rents").children.single().key!!
        val rent = Listings.readRent(key)
        assertEquals(listOf<Any>(ownerId, dumpeeId, 2f, hashMapOf("Household" to true), 88f),
                listOf(rent.userId, rent.dumpeeId, rent.dumpSize, rent.wasteType, rent.price))
        assertEquals(2, rent.rentImages!!.size)
        assertTrue(rent.rentImages!!.all { java.net.URL(it.url).readText() == "jpg" })
        var dumpster: Dumpster? = null
        db.getDumpsterInformation(dumpsterKey) { d, _ -> dumpster = d }
        AppDriver.idle()
        assertEquals(listOf(key), dumpster!!.rentIds())
        assertEquals(1f, dumpster!!.availableSize)
        // This callback and the next only run, and so only assert, when AppDriver.idle() below
        // processes them.
        db.getTransactionHistory(dumpeeId) { history, _ ->
            assertEquals(listOf("88.00" to "4242"), history!!.map { it.price to it.paymentNonce!!["lastFour"] })
        }
        db.getUserInformation(ownerId) { owner -> assertEquals(88f, owner!!.balance!!.currentValue) }
        AppDriver.idle()

        // The list shows it under the dumpee's uncompleted rents.
        val list = screen().findViewById<RecyclerView>(R.id.recyclerView).also { it.measure(0, 0); it.layout(0, 0, 1080, 4000) }
        val texts = AppDriver.texts(list)
        assertEquals("My uncompleted rents", texts[0])
        assertTrue(texts.containsAll(listOf("Olga Owner", "SIZE: 2.0 yrds\nTYPE: Household")))
    }

    @Test
    fun cardDialogRefusedChargeAndGooglePayResultLeaveScreenUsable() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("dee@example.com", "secret1")
        // A saved card with its last flag false; the Stripe button then reports it as not the
        // default payment and opens the card dialog.
        db.updateUserCreditCard(UserCreditCardModel("4242424242424242", "123", "12/30", null, false))
        FirebaseAuth.getInstance().signOut()
        val fragment = openRentScreen()
        pickPhotos(1)
        click(R.id.checkboxTypeHousehold)
        rentAndConfirm().customView!!.findViewById<View>(R.id.btnStripe).performClick()
        AppDriver.idle()
        assertEquals("Your card is not set as the default payment.", snackbar())
        // The card dialog: an empty form is not sent; a valid one is tokenised under the progress HUD, which goes when that fails.
        val cardDialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val form = cardDialog.customView!!.findViewById<CardForm>(R.id.cardForm)
        cardDialog.customView!!.findViewById<View>(R.id.buttonOk).performClick()
        // An empty form is not sent, so the dialog stays open.
        assertTrue(cardDialog.isShowing)
        form.cardEditText.setText("4242424242424242")
        form.expirationDateEditText.setText("1230")
        form.cvvEditText.setText("123")
        cardDialog.customView!!.findViewById<View>(R.id.buttonOk).performClick()
        assertFalse(cardDialog.isShowing)
        // The HUD shows while the card is being tokenised; the wait below ends once the failed
        // request hides it.
        assertTrue(fragment.paymentHud!!.isShowing)
        waitFor { !fragment.paymentHud!!.isShowing }
        assertTrue(snackbar()!!.startsWith("IOException during API request to Stripe"))

        // A tokenised card the charge refuses (billing unpaid): its message, and no rent.
        rentAndConfirm().dismiss()
        // Billing is unpaid here, so the charge is refused and no rent is stored.
        fragment.onSuccess(token())
        AppDriver.idle()
        assertEquals("The payment was refused.", toast())
        assertEquals(0L, rents())

        // A Google Pay answer delivered to the activity reaches the screen.
        AutoResolveHelper.resolveTask(Wallet.getPaymentsClient(main, Wallet.WalletOptions.Builder().build()).loadPaymentData(null), main, 305)
        AppDriver.idle()
        assertEquals("Token is Google Pay is not available", toast())
        // The chooser still opens after all three failures, so the screen stays usable.
        rentAndConfirm()
    }
}
