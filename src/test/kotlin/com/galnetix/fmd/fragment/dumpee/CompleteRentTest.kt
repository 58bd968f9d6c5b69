/*
 * Robolectric tests of finishing a rent and reviewing it. The dumpee rates the owner's dumpster,
 * and the owner then rates the dumpee once the rent is complete. Setup registers both users, adds
 * and enables one listing as the owner, and creates a 2-yard rent as the dumpee, then leaves
 * nobody signed in so each test opens the app as its own user. Screens are read through row lists
 * and view ids of the active fragment, and stored results are checked through `Listings.readRent`
 * and `FDatabaseManager` reads followed by an idle.
 */
package com.galnetix.fmd.fragment.dumpee

import android.app.NotificationManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.Listings
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.activity.DumpeeMainActivity
import com.galnetix.fmd.activity.DumpsterMainActivity
import com.galnetix.fmd.models.AvailableModel
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.LatLng
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.models.Review
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.UserType
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import me.zhanghai.android.materialratingbar.MaterialRatingBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CompleteRentTest {
    /**
     * The shared manager used both to seed data and to read results back.
     */
    private val db = FDatabaseManager.getInstance()
    /**
     * `rate` pairs marks with these bars in order, so the first mark goes to communication and the
     * third to work-again.
     */
    private val bars = listOf(R.id.rateBarCommunication, R.id.rateBarProfessionalism, R.id.rateBarWorkAgain, R.id.rateBarPayment, R.id.rateBarClarity)
    private lateinit var ownerId: String
    private lateinit var dumpeeId: String
    private lateinit var dumpsterKey: String
    private lateinit var rentKey: String
    private lateinit var main: BaseActivity

    @Before
    fun setUp() {
        Accounts.reset()
        ownerId = Accounts.register("owner@example.com", firstName = "Olga", lastName = "Owner")
        dumpeeId = Accounts.register("dee@example.com", phone = "(555) 987-6543", firstName = "Dan", lastName = "Dee")
        signIn("owner@example.com")
        val listing = Dumpster(ownerId, "12 Main St", "Austin", "TX", "78701", LatLng(30.27, -97.74), 10f, 10f,
                hashMapOf("Household" to true, "Yard" to true), AvailableModel("Jan 1, 2020", "Dec 31, 2040"),
                AvailableModel("08:00 AM", "05:00 PM"), true, true, listOf(), 1L, 1L, false, null, 40f)
        db.addDumpster(listing) { _, _ -> }
        // Enabled so the listing shows and can be rented.
        db.dumpsterEnable(true, listing.key, null)
        dumpsterKey = listing.key
        // The rent every test completes or opens; `ownerRatesDumpee` adds a second, smaller one.
        rentKey = rent(2f)
    }

    private fun signIn(email: String) {
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email, "secret1")
        AppDriver.idle()
    }

    /** A rent made as the dumpee's rent screen makes it once paid. */
    private fun rent(size: Float): String {
        // Signs in only for the write and signs out afterwards, so the caller's later `openAppAs`
        // picks the user.
        signIn("dee@example.com")
        val rent = Rent(dumpsterKey, ownerId, dumpeeId, size, hashMapOf("Household" to true), 44f)
        db.createRent(rent) { _, _ -> }
        AppDriver.idle()
        FirebaseAuth.getInstance().signOut()
        return rent.key
    }

    private fun screen(): View = main.activeFragment!!.view!!
    private fun text(id: Int) = screen().findViewById<TextView>(id).text.toString()
    private fun click(id: Int) { screen().findViewById<View>(id).performClick(); AppDriver.idle() }
    /**
     * The list is measured and laid out at 1080 by 4000 so RecyclerView creates its child views;
     * without a layout `childCount` stays 0.
     */
    private fun list() = screen().findViewById<RecyclerView>(R.id.recyclerView).also { it.measure(0, 0); it.layout(0, 0, 1080, 4000) }
    /**
     * One list of texts per laid-out row. Row 0 is a header, so the first rent is at index 1.
     */
    private fun rows() = list().let { rv -> (0 until rv.childCount).map { AppDriver.texts(rv.getChildAt(it)) } }
    /**
     * Uses adapter positions, which count the header, so `openRow(1)` opens the first rent.
     */
    private fun openRow(position: Int) { list().findViewHolderForAdapterPosition(position)!!.itemView.performClick(); AppDriver.idle() }
    /**
     * `zip` stops at the shorter list, so passing fewer than five marks leaves the remaining bars
     * unset.
     */
    private fun rate(vararg marks: Float, comment: String) {
        bars.zip(marks.toList()).forEach { (id, mark) -> screen().findViewById<MaterialRatingBar>(id).rating = mark }
        screen().findViewById<EditText>(R.id.edtComment).setText(comment)
        click(R.id.buttonComplete)
    }
    /**
     * Checks the thank-you message, then presses its positive button, which returns to the list.
     */
    private fun thankYouOk(message: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(message, dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
    }

    @Test
    fun dumpeeCompletesRentWithReview() {
        main = Accounts.openAppAs("dee@example.com", UserType.DUMPEE) as BaseActivity
        // The dumpee's list opens with a header for uncompleted rents, and the rent row shows a
        // 0.0 rating.
        assertEquals(listOf("My uncompleted rents"), rows()[0])
        assertEquals(listOf("Olga Owner", "owner@example.com", "SIZE: 2.0 yrds\nTYPE: Household", "0.0"), rows()[1])
        openRow(1)
        assertTrue(main.activeFragment is CompleteRentFragment)
        // The owner's phone, stored as 15551234567, is shown as "1 (555) 123-4567". Size and type
        // are taken from the rent.
        assertEquals(listOf("Olga Owner", "owner@example.com", "1 (555) 123-4567", "12 Main St, Austin, TX 78701", "Size: 2.0 yrd\nType: Household"),
                listOf(R.id.txtDumpsterName, R.id.txtEmail, R.id.txtPhone, R.id.txtAddress, R.id.txtSizeType).map { text(it) })
        click(R.id.viewAddress)
        // Tapping the address opens a geo Uri at the listing's coordinates.
        assertTrue(shadowOf(main).nextStartedActivity.data.toString().startsWith("geo:30.27,-97.74?q=30.27,-97.74"))

        click(R.id.buttonComplete)
        // Completing without every bar rated only toasts, and nothing is written under `reviews`.
        assertEquals("Please rate every item.", ShadowToast.getTextOfLatestToast())
        assertEquals(null, FirebaseDatabase.read("reviews").getValue())

        rate(5f, 4f, 3f, 4f, 4f, comment = "Prompt and clean")
        // The third mark, 3, shows as the work-again score.
        assertEquals("3.0", text(R.id.txtRateWorkAgain))
        thankYouOk("Thanks for reviewing the dumpster.")
        // Back on the list, which no longer holds the completed rent.
        assertTrue(main.activeFragment is FilteredDumpstersListFragment)
        // The header is gone because no uncompleted rent remains.
        assertFalse(rows().flatten().contains("My uncompleted rents"))
        val rent = Listings.readRent(rentKey)
        assertNotNull(rent.reviewId)
        assertNotNull(rent.completeDate)

        var dumpster: Dumpster? = null
        db.getDumpsterInformation(dumpsterKey) { d, _ -> dumpster = d }
        AppDriver.idle()
        // After the 2-yard rent completes, the dumpster's available size reads 8.
        assertEquals(8f, dumpster!!.availableSize)
        // The five marks 5, 4, 3, 4 and 4 average to 4.0, which becomes the dumpster's rate.
        assertEquals(4f, dumpster!!.rate!!.rate)
        (main as DumpeeMainActivity).gotoDumpsterDetail(dumpster!!)
        AppDriver.idle()
        val detail = screen().findViewById<RecyclerView>(R.id.recyclerViewReviews).also { it.measure(0, 0); it.layout(0, 0, 1080, 4000) }
        // The detail screen shows the 4.00 rate, the review count and the comment.
        assertTrue(AppDriver.texts(detail).containsAll(listOf("4.00", "1 Reviews", "Prompt and clean")))

        // Opened again from its rating notification, the reviewed rent is read-only with its review.
        val notification = shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications.single()
        main = AppDriver.start(shadowOf(notification.contentIntent).savedIntent) as BaseActivity
        assertTrue(main.activeFragment is CompleteRentFragment)
        assertEquals("Olga Owner", text(R.id.txtDumpsterName))
        assertEquals("You have already given your review.", text(R.id.txtReviewDescription))
        assertEquals(listOf(5f, 4f, 3f, 4f, 4f), bars.map { screen().findViewById<MaterialRatingBar>(it).rating })
        // All five bars are indicators, so the stored marks cannot be changed.
        assertTrue(bars.all { screen().findViewById<MaterialRatingBar>(it).isIndicator })
        assertEquals("Prompt and clean", text(R.id.edtComment))
        assertFalse(screen().findViewById<View>(R.id.edtComment).isEnabled)
        assertFalse(screen().findViewById<View>(R.id.buttonComplete).isEnabled)
    }

    @Test
    fun leavingAReviewedRentBeforeItsReviewArrivesDropsTheHud() {
        main = Accounts.openAppAs("dee@example.com", UserType.DUMPEE) as BaseActivity
        // The rent is already completed and reviewed before its screen opens, so the screen has a
        // review to load.
        db.completeAndReview(Listings.readRent(rentKey), Review(dumpeeId, ownerId, dumpsterKey, rentKey, 4f, 4f, 4f, 4f, 4f, "ok"), { _, _ -> })
        AppDriver.idle()
        (main as DumpeeMainActivity).gotoCompleteRentFragment(Listings.readRent(rentKey))
        // Only the transaction runs, so the review lookup has not answered and the HUD is still
        // up.
        main.supportFragmentManager.executePendingTransactions()
        val hud = ShadowDialog.getLatestDialog()
        assertTrue(hud.isShowing)
        // Backing out before the answer must dismiss the HUD and return to the list.
        main.onBackPressed()
        AppDriver.idle()
        assertFalse(hud.isShowing)
        assertTrue(main.activeFragment is FilteredDumpstersListFragment)
    }

    @Test
    fun ownerRatesDumpeeOnceRentIsComplete() {
        // A second, 1-yard rent, so the owner's list has two rows before completion.
        rent(1f)
        main = Accounts.openAppAs("owner@example.com", UserType.DUMPSTER) as BaseActivity
        assertEquals(listOf("Dan Dee", "dee@example.com", "SIZE: 2.0 yrds\nTYPE: Household", "0.0"), rows()[1])
        assertEquals(listOf("Dan Dee", "dee@example.com", "SIZE: 1.0 yrds\nTYPE: Household", "0.0"), rows()[2])
        openRow(1)
        // Until the dumpee completes the rent, the owner sees the working note and no feedback
        // form or Complete button.
        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.txtWorking).visibility)
        assertEquals(View.GONE, screen().findViewById<View>(R.id.viewWriteFeedback).visibility)
        assertEquals(View.GONE, screen().findViewById<View>(R.id.buttonComplete).visibility)
        assertEquals("Dan Dee", text(R.id.txtDumpsterName))
        main.onBackPressed()
        AppDriver.idle()

        // The dumpee completes the rent with their review, as their complete screen writes it.
        db.completeAndReview(Listings.readRent(rentKey), Review(dumpeeId, ownerId, dumpsterKey, rentKey, 4f, 4f, 4f, 4f, 4f, "ok"), { _, _ -> })
        AppDriver.idle()
        // Once completed, the list shows the dumpee's 4.0 mark in the row at index 4.
        assertTrue(rows()[4].contains("4.0"))
        openRow(1)
        // The working note is gone, so the owner can now rate.
        assertEquals(View.GONE, screen().findViewById<View>(R.id.txtWorking).visibility)
        rate(3f, 3f, 3f, 3f, 3f, comment = "Paid on time")
        thankYouOk("Thanks for reviewing the dumpee.")
        // The rated rent leaves the list: the 1-yard rent moves up to index 1 and four rows
        // remain.
        assertEquals(listOf("Dan Dee", "dee@example.com", "SIZE: 1.0 yrds\nTYPE: Household", "0.0"), rows()[1])
        assertEquals(4, rows().size)
        val rent = Listings.readRent(rentKey)
        assertNotNull(rent.dumpeeReviewId)
        // Five marks of 3 give the dumpee a 3.0 rate. The assertion runs inside the callback, so
        // the idle after it is what makes it run.
        db.getUserInformation(dumpeeId) { user -> assertEquals(3f, user!!.dumpeeRate!!.rate) }
        AppDriver.idle()

        // Where the owner sees the dumpee next, the rating shows.
        main = Accounts.openAppAs("owner@example.com", UserType.DUMPSTER) as BaseActivity
        // Reopening shows the dumpee's new 3.0 rating on the remaining rent.
        assertEquals(listOf("Dan Dee", "dee@example.com", "SIZE: 1.0 yrds\nTYPE: Household", "3.0"), rows()[1])
    }
}
