/*
 * Robolectric tests of the dumpee's dumpster detail screen, opened from the home list at a fixed
 * position near the listing. Listings are seeded through `Listings.add`, and completed, reviewed
 * rents through `FDatabaseManager`. The tests then check the owner block, the five-review preview
 * with its "View all" link, the photo preview pager, the full review list with its expandable
 * ratings, and how the Rent button reacts to live changes in available space. A further test binds
 * the reviews adapter directly to check that a reused cell shows its latest review.
 */
package com.galnetix.fmd.fragment.dumpee

import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.Listings
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.DumpeeMainActivity
import com.galnetix.fmd.activity.PhotoPreviewActivity
import com.galnetix.fmd.adapter.dumpee.DumpsterDetailReviewsAdapter
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.Review
import com.galnetix.fmd.utils.FDatabaseManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class DumpsterDetailTest {
    private lateinit var owner: String
    private lateinit var dumpee: String

    @Before
    fun setUp() {
        Accounts.reset()
        owner = Accounts.register("owner@example.com", firstName = "Olga", lastName = "Owner")
        dumpee = Accounts.register("dumpee@example.com", firstName = "Dan", lastName = "Dee")
    }

    /**
     * Opens at 30.26, -97.75, goes home and taps the first listing. Callers must have added a
     * listing first, or there is no row to tap.
     */
    private fun openDetail(): DumpeeMainActivity {
        val activity = Listings.openAt("dumpee@example.com", 30.26, -97.75)
        Listings.home(activity)
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        AppDriver.idle()
        assertTrue(activity.activeFragment is DumpsterDetailFragment)
        return activity
    }

    private fun text(activity: DumpeeMainActivity, id: Int) = activity.activeFragment!!.view!!.findViewById<TextView>(id).text.toString()

    @Test
    fun showsPhotosOwnerAndFiveReviewsPreviewsPhotosAndListsAllReviews() {
        val key = Listings.add("owner@example.com", "1 Main St", 30.27, -97.74, size = 9f, photos = 3)
        for (i in 1..6) {
            // Six half-yard rents, each completed with a review whose comment carries its number.
            val rent = Listings.rent(key, owner, dumpee, 0.5f)
            FDatabaseManager.getInstance().completeAndReview(rent, Review(dumpee, owner, key, rent.key, 5f, 4f, 3f, 2f, 1f, "Comment $i")) { _, _ -> }
            AppDriver.idle()
        }
        val activity = openDetail()
        // The contact info is hidden, the distance is to 30.27, -97.74, and a listing added with
        // size 9 after six half-yard rents reads 6.0 of 10.0 yards.
        assertEquals(listOf("Olga Owner", "Contact info hidden", "0.91 miles away", "Avail. Space: 6.0 yards (of 10.0 yards)\nType: Household\nPrice Per Sq Yard: $44.00"),
                listOf(R.id.txtDumpsterName, R.id.txtPhone, R.id.txtAddress, R.id.txtSizeType).map { text(activity, it) })
        val list = activity.findViewById<RecyclerView>(R.id.recyclerViewReviews)
        val reviews = (0 until list.childCount).map { AppDriver.texts(list.getChildAt(it)) }
        assertEquals("View all", reviews[0].last())
        // Row 0 ends with "View all"; the next five rows show comments 1 to 5, so the preview
        // holds five of the six reviews.
        assertEquals((1..5).map { listOf("Dan Dee", "Comment $it") }, reviews.drop(1).map { listOf(it.first(), it.last()) })

        val photos = activity.findViewById<RecyclerView>(R.id.recyclerViewPhotos)
        // Laid out so the three photo cells exist to be clicked.
        Listings.rows(photos)
        assertEquals(3, photos.childCount)
        photos.getChildAt(1).performClick()
        // Tapping the second photo starts the preview, whose pager holds all three photos and can
        // move to the last one.
        val preview = AppDriver.follow(activity) as PhotoPreviewActivity
        val pager = preview.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(3, pager.adapter!!.count)
        pager.currentItem = 2
        AppDriver.idle()
        assertEquals(2, pager.currentItem)

        activity.findViewById<View>(R.id.buttonViewAll).performClick()
        AppDriver.idle()
        assertTrue(activity.activeFragment is DumpsterReviewsFragment)
        val all = activity.findViewById<RecyclerView>(R.id.recyclerViewReviews)
        // "View all" lists all six reviews, in the order they were written.
        assertEquals((1..6).map { "Comment $it" }, Listings.rows(all).map { it.last() })
        val toggle = all.getChildAt(5).findViewById<TextView>(R.id.txtDetail)
        // The detail toggle opens the ratings and becomes "Close"; a second tap hides them again.
        toggle.performClick()
        assertEquals(View.VISIBLE, all.getChildAt(5).findViewById<View>(R.id.ratingView).visibility)
        assertEquals("Close", toggle.text.toString())
        toggle.performClick()
        assertEquals(View.GONE, all.getChildAt(5).findViewById<View>(R.id.ratingView).visibility)
    }

    @Test
    fun aReviewCellReusedBeforeItsWriterLoadsKeepsItsNewReview() {
        val activity = Listings.openAt("dumpee@example.com", 30.26, -97.75)
        val late = Review(dumpee, owner, "d", "r1", 1f, 1f, 1f, 1f, 1f, "Old")
        val loaded = Review(dumpee, owner, "d", "r2", 5f, 5f, 5f, 5f, 5f, "New").apply { writer = CustomUser().apply { firstName = "Dan" } }
        // The adapter is built directly with one review that has no writer and one that has a
        // loaded writer.
        val adapter = DumpsterDetailReviewsAdapter(null, listOf(late, loaded), false)
        val holder = adapter.createViewHolder(activity.findViewById<RecyclerView>(R.id.recyclerView), 1)
        adapter.bindViewHolder(holder, 0)
        // The same holder is bound twice, as happens when a cell is reused.
        adapter.bindViewHolder(holder, 1)
        AppDriver.idle()
        // After idling, the cell shows the second review's writer, text and 5.00 score, not the
        // first review's.
        assertEquals(listOf("Dan", "New", "5.00"), listOf(R.id.txtUserName, R.id.txtReview, R.id.txtRateScore)
                .map { holder.itemView.findViewById<TextView>(it).text.toString().trim() })
    }

    @Test
    fun rentOpensTheRentScreenAndALiveChangeToNoSpaceShowsTheWarning() {
        val key = Listings.add("owner@example.com", "1 Main St", 30.27, -97.74)
        val activity = openDetail()
        activity.findViewById<View>(R.id.buttonRent).performClick()
        AppDriver.idle()
        assertTrue(activity.activeFragment is DumpsterRentFragment)
        activity.onBackPressed()
        AppDriver.idle()

        // The space changes while the detail screen is open, and the size text follows without
        // reopening.
        Listings.setSpace(key, 0f)
        assertTrue(text(activity, R.id.txtSizeType).startsWith("Avail. Space: 0.0 yards (of 10.0 yards)"))
        activity.findViewById<View>(R.id.buttonRent).performClick()
        AppDriver.idle()
        // With no space, Rent shows a no-space dialog and stays on the detail screen.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(AppDriver.texts(dialog.window!!.decorView).contains(activity.getString(R.string.no_available_space)))
        assertTrue(activity.activeFragment is DumpsterDetailFragment)

        dialog.dismiss()
        // Once space is back, Rent opens the rent screen again.
        Listings.setSpace(key, 3f)
        activity.findViewById<View>(R.id.buttonRent).performClick()
        AppDriver.idle()
        assertTrue(activity.activeFragment is DumpsterRentFragment)
    }
}
