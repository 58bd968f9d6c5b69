/*
 * Checks the owner's screens for a single rent: the awarded detail, where the owner prices or
 * declines it, the rating screen for a rent in progress, and the working detail. setUp starts each
 * test with cleared accounts, an owner, a dumpee and one enabled listing, then opens the owner's
 * main activity. newRent then writes a rent with one photo and reads it back. Screens are reached
 * through DumpsterMainActivity's goto methods and read through helpers that look up views in
 * whatever fragment is active, idling after clicks so database answers arrive before the
 * assertions. One test also invokes a load callback class directly to deliver a late answer.
 */
package com.galnetix.fmd.fragment.dumpster

import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.GridView
import android.widget.Switch
import android.widget.TextView
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.Listings
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.DumpsterMainActivity
import com.galnetix.fmd.activity.PhotoPreviewActivity
import com.galnetix.fmd.models.AvailableModel
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.DumpsterImage
import com.galnetix.fmd.models.LatLng
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.models.Review
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.UserType
import com.google.firebase.database.FirebaseDatabase
import com.kaopiz.kprogresshud.KProgressHUD
import me.zhanghai.android.materialratingbar.MaterialRatingBar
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
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class OwnerRentScreensTest {
    private val db = FDatabaseManager.getInstance()
    private lateinit var ownerId: String
    private lateinit var dumpeeId: String
    private lateinit var dumpster: Dumpster
    private lateinit var main: DumpsterMainActivity

    @Before
    fun setUp() {
        Accounts.reset()
        ownerId = Accounts.register("owner@example.com", firstName = "Olga", lastName = "Owner")
        dumpeeId = Accounts.register("dee@example.com", phone = "(555) 987-6543", firstName = "Dan", lastName = "Dee")
        // The awarded detail test later expects this listing's single photo, its "Yard" waste
        // type, its date and time ranges and a 30.0-yard total.
        dumpster = Dumpster(ownerId, "12 Main St", "Springfield", "IL", "62701", LatLng(39.8, -89.6), 30f, 30f,
                hashMapOf("Yard" to true), AvailableModel("Jun 1, 2030", "Jun 9, 2030"), AvailableModel("08:00 AM", "05:00 PM"),
                true, false, listOf(DumpsterImage("d1", "file:///tmp/d1.jpg")), 1L, 1L, false, null, 15f)
        db.addDumpster(dumpster) { _, _ -> }
        // The listing is enabled right after being added, before any screen opens.
        db.dumpsterEnable(true, dumpster.key, null)
        main = Accounts.openAppAs("owner@example.com", UserType.DUMPSTER) as DumpsterMainActivity
    }

    /** A rent with one photo, made as the dumpee's rent screen makes it, read back as a caller would have it. */
    private fun newRent(): Rent {
        val rent = Rent(dumpster.key, ownerId, dumpeeId, 2f, hashMapOf("Yard" to true), 15f)
        db.createRent(rent) { _, _ -> }
        // One photo at index 0, which the rent photo grids show first.
        db.addRentImage(rent.key, "r1", "file:///tmp/r1.jpg", 0)
        // Idles so both writes land before the read, so the caller gets the stored rent together
        // with its key and photo.
        AppDriver.idle()
        return Listings.readRent(rent.key)
    }

    /**
     * Both !! throw if no fragment is active or its view isn't created yet, so these helpers work
     * only once a screen is up.
     */
    private fun screen(): View = main.activeFragment!!.view!!
    private fun text(id: Int) = screen().findViewById<TextView>(id).text.toString()
    private fun click(id: Int) { screen().findViewById<View>(id).performClick(); AppDriver.idle() }
    private fun bar(id: Int) = screen().findViewById<MaterialRatingBar>(id)
    /**
     * Order matters: the rating test sets each bar to its index plus one, so the third, work
     * again, gets 3.
     */
    private val bars = listOf(R.id.rateBarCommunication, R.id.rateBarProfessionalism, R.id.rateBarWorkAgain, R.id.rateBarPayment, R.id.rateBarClarity)

    /**
     * The cast fails if the activity ends up on any screen other than the awarded detail.
     */
    private fun openAwarded(rent: Rent): AwardedDetailFragment {
        main.gotoDumpsterAwardedDetail(rent)
        AppDriver.idle()
        return main.activeFragment as AwardedDetailFragment
    }

    @Test
    fun awardedDetailShowsTheRentAndAcceptOrDeclineGoesBack() {
        val rent = newRent()
        openAwarded(rent)
        assertEquals("12 Main St", text(R.id.edtAddress))
        assertEquals("Springfield", text(R.id.edtCity))
        // The size field ends with the listing's total, here 30.0 yards.
        assertTrue(text(R.id.edtDumpsterSize).endsWith("(of 30.0 yards)"))
        assertEquals("Yard", text(R.id.edtWasteType))
        assertEquals("Jun 1, 2030  -  Jun 9, 2030", text(R.id.txtDateAvailable))
        assertEquals("08:00 AM  -  05:00 PM", text(R.id.txtTimeAvailable))
        assertTrue(screen().findViewById<Switch>(R.id.switchUnloadAvailable).isChecked)
        assertFalse(screen().findViewById<Switch>(R.id.switchPickUpAvailable).isChecked)
        assertEquals("file:///tmp/d1.jpg", screen().findViewById<GridView>(R.id.gridViewImages).adapter.getItem(0))
        assertEquals("file:///tmp/r1.jpg", screen().findViewById<GridView>(R.id.gridViewRentImages).adapter.getItem(0))
        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.viewDumpeeInfo).visibility)
        assertEquals("Dan Dee", text(R.id.txtDumpeeName))
        assertEquals("dee@example.com", text(R.id.txtDumpeeEmail))
        // The stored phone is shown with a leading "1 ".
        assertEquals("1 (555) 987-6543", text(R.id.txtDumpeePhone))
        // There are no reviews yet, so the rate reads 0.00.
        assertEquals("0.00", text(R.id.txtRate))

        // A price of 45 lets accept succeed and return to the list.
        screen().findViewById<EditText>(R.id.edtBudget).setText("45")
        click(R.id.buttonAccept)
        assertTrue(main.activeFragment is MyDumpsterListFragment)

        openAwarded(rent)
        click(R.id.buttonDecline)
        assertTrue(main.activeFragment is MyDumpsterListFragment)
    }

    @Test
    fun awardedDetailRefusesNoPriceKeepsTheDumpeeAndShowsBackendErrors() {
        val fragment = openAwarded(newRent())
        // An empty price and a zero price are both refused with the same toast, and the screen
        // stays.
        for (price in listOf("", "0")) {
            screen().findViewById<EditText>(R.id.edtBudget).setText(price)
            click(R.id.buttonAccept)
            assertEquals(main.getString(R.string.input_your_price_for_job_complete), ShadowToast.getTextOfLatestToast())
            assertTrue(main.activeFragment is AwardedDetailFragment)
        }

        // The dumpster's load answering after the dumpee's must not hide the dumpee.
        AwardedDetailFragmentGetDumpsterInfoClosure(KProgressHUD.create(main), AtomicReference(WeakReference(fragment)))
                .invoke(fragment.dumpster, null)
        // After that late dumpster answer, fed with a fresh progress HUD and a weak reference to
        // the open fragment, the dumpee block must still show.
        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.viewDumpeeInfo).visibility)

        // Deleting the dumpee's user node makes accept fail, and the backend's message arrives as
        // a toast.
        FirebaseDatabase.getInstance().reference.child("users/$dumpeeId").setValue(null)
        screen().findViewById<EditText>(R.id.edtBudget).setText("45")
        click(R.id.buttonAccept)
        assertEquals("The dumpee does not exist.", ShadowToast.getTextOfLatestToast())
        // Deleting the listing likewise makes decline fail; after both failures the detail stays
        // open.
        FirebaseDatabase.getInstance().reference.child("dumpsters/${dumpster.key}").setValue(null)
        click(R.id.buttonDecline)
        assertEquals("The dumpster does not exist.", ShadowToast.getTextOfLatestToast())
        assertTrue(main.activeFragment is AwardedDetailFragment)
    }

    @Test
    fun rateDumpeeWritesTheReviewThenShowsItReadOnly() {
        val rent = newRent()
        main.gotoDumpsterWorkingDetail(rent)
        AppDriver.idle()
        // Neither side has reviewed yet, so the working-detail route opens the rating screen.
        assertTrue(main.activeFragment is RateDumpeeFragment)
        assertEquals(main.getString(R.string.dumpee_not_rated_you, "Dan Dee"), text(R.id.txtReviewStatus))
        assertEquals(View.VISIBLE, screen().findViewById<View>(R.id.viewRate).visibility)
        assertTrue(screen().findViewById<Button>(R.id.buttonWriteReview).isEnabled)

        // With no marks set, sending is refused with a toast and the screen stays.
        click(R.id.buttonWriteReview)
        assertEquals(main.getString(R.string.select_your_mark), ShadowToast.getTextOfLatestToast())
        assertTrue(main.activeFragment is RateDumpeeFragment)

        // Sets the five bars to 1 through 5 in list order; the work-again label then reads 3.0.
        bars.forEachIndexed { i, id -> bar(id).rating = i + 1f }
        assertEquals("3.0", text(R.id.txtRateWorkAgain))
        screen().findViewById<EditText>(R.id.edtComment).setText("Tidy load")
        click(R.id.buttonWriteReview)
        // A successful save shows a thanks dialog; its positive button returns to the list.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(main.getString(R.string.thanks_for_your_dumpee_review), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        assertTrue(main.activeFragment is MyDumpsterListFragment)

        val rated = Listings.readRent(rent.key)
        // The review is stored under the dumpee's id and the review id saved on the rent, and it
        // records the rent key and the comment.
        val review = FirebaseDatabase.read("reviews/dumpee/$dumpeeId/${rated.dumpeeReviewId}")
        assertEquals(rent.key, review.child("rentId").value)
        assertEquals("Tidy load", review.child("comment").value)
        // The listing's rent node also gets the review id under ratedDumpee.
        assertEquals(rated.dumpeeReviewId, FirebaseDatabase.read("rents/dumpsters/${dumpster.key}/ratedDumpee").value)

        // The dumpee rates the owner too; the owner's screen then shows both, read-only.
        db.completeAndReview(rated, Review(dumpeeId, ownerId, dumpster.key, rent.key, 5f, 5f, 5f, 5f, 5f, "Great")) { _, _ -> }
        // Idles so the dumpee's review and the rent's completion, written just above, land before
        // the screen is reopened.
        AppDriver.idle()
        // Reads the rent again so the screen gets its state after both reviews.
        main.gotoDumpsterWorkingDetail(Listings.readRent(rent.key))
        AppDriver.idle()
        assertEquals(main.getString(R.string.dumpee_rated_you, "Dan Dee"), text(R.id.txtReviewStatus))
        assertEquals(3f, bar(R.id.rateBarWorkAgain).rating)
        // Once both sides have rated, every bar is indicator-only, the comment can't be edited and
        // sending is disabled.
        assertTrue(bars.all { bar(it).isIndicator })
        assertEquals("Tidy load", text(R.id.edtComment))
        assertFalse(screen().findViewById<EditText>(R.id.edtComment).isEnabled)
        assertFalse(screen().findViewById<Button>(R.id.buttonWriteReview).isEnabled)
    }

    @Test
    fun leavingARentScreenBeforeItsAnswersArriveLeavesTheListShown() {
        val rent = newRent()
        // Three routes into a rent screen; each one is opened, its transaction run at once so the
        // fragment attaches and starts its loads, then left before any answer arrives.
        for (open in listOf({ main.gotoDumpsterAwardedDetail(rent) }, { main.gotoDumpsterWorkingDetail(rent) },
                { main.replaceFragment(WorkingDetailFragment.newInstance(rent)) })) {
            open()
            main.supportFragmentManager.executePendingTransactions()
            main.onBackPressed()
            AppDriver.idle()
            // Answers that arrive after the screen has gone must not replace the list.
            assertTrue(main.activeFragment is MyDumpsterListFragment)
        }

        // The review is sent, then the owner leaves before it is saved: no thanks on the list.
        main.gotoDumpsterWorkingDetail(rent)
        AppDriver.idle()
        bars.forEach { bar(it).rating = 4f }
        // Clicks without idling, so the save is still pending when back is pressed.
        screen().findViewById<View>(R.id.buttonWriteReview).performClick()
        main.onBackPressed()
        AppDriver.idle()
        // The thanks dialog must not appear once the screen has gone.
        assertFalse(ShadowDialog.getLatestDialog() is AlertDialog)
        assertTrue(main.activeFragment is MyDumpsterListFragment)
    }

    @Test
    fun workingDetailShowsRentPhotosAndDumpeeWithItsActionsDisabled() {
        main.replaceFragment(WorkingDetailFragment.newInstance(newRent()))
        AppDriver.idle()
        assertEquals("Dan Dee", text(R.id.txtDumpeeName))
        assertEquals("1 (555) 987-6543", text(R.id.txtDumpeePhone))
        // Cancel and complete are present but disabled on this screen.
        assertFalse(screen().findViewById<Button>(R.id.buttonCancel).isEnabled)
        assertFalse(screen().findViewById<Button>(R.id.buttonComplete).isEnabled)

        val grid = screen().findViewById<GridView>(R.id.gridViewRentImages)
        // Tapping the first rent photo starts the preview activity, which gets the rent's photo
        // list under "photos".
        grid.getChildAt(0).findViewById<View>(R.id.imageView).performClick()
        val preview = shadowOf(main).nextStartedActivity
        assertEquals(PhotoPreviewActivity::class.java.name, preview.component!!.className)
        assertEquals(arrayListOf("file:///tmp/r1.jpg"), preview.getStringArrayListExtra("photos"))
    }
}
