/*
 * Robolectric tests for the dumpee's search filter drawer, checking that its pickers, seek bars
 * and type boxes are saved to the user's filterOptions and narrow both the home list and the map.
 * The first test adds one listing that passes and five that each fail on a single criterion, sets
 * the filter through the drawer and reopens the app to check the values are restored. The second
 * test writes a filter straight through the database manager and checks that ranges which only
 * touch its ends pass, while ones starting after it fail. Helpers flatten view trees and press
 * dialog buttons, each followed by AppDriver.idle() so queued work runs.
 */
package com.galnetix.fmd.fragment.dumpee

import android.content.DialogInterface
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.DatePicker
import android.widget.SeekBar
import android.widget.TextView
import android.widget.TimePicker
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.Listings
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.DumpeeMainActivity
import com.galnetix.fmd.custom.SearchFilterView
import com.galnetix.fmd.models.AvailableModel
import com.galnetix.fmd.models.FilterOptions
import com.galnetix.fmd.utils.FDatabaseManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class SearchFilterTest {
    private lateinit var dumpee: String

    @Before
    fun setUp() {
        Accounts.reset()
        Accounts.register("owner@example.com", firstName = "Olga", lastName = "Owner")
        dumpee = Accounts.register("dumpee@example.com", firstName = "Dan", lastName = "Dee")
    }

    /**
     * Pre-order walk that includes root itself, then every descendant of a ViewGroup.
     */
    private fun views(root: View): List<View> =
            listOf(root) + (if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf())

    private fun dialogViews() = views(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)

    /**
     * Takes the third text of each home row, which the assertions show is the distance label such
     * as "0.91 miles away".
     */
    private fun listed(activity: DumpeeMainActivity) = Listings.home(activity).map { it[2] }

    /**
     * Tapping any one of the date or time buttons opens a single dialog holding both the from and
     * to pickers, which is why two pickers are read after each tap.
     */
    private fun pickers(button: View) {
        button.performClick()
        AppDriver.idle()
    }

    private fun ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
    }

    @Test
    fun drawerPickersSaveTheFilterAndNarrowListAndMapByEachCriterion() {
        // Apart from "pass", each listing differs by one thing: distance, past dates, early times,
        // a smaller size or a Yard-only type.
        Listings.add("owner@example.com", "pass", 30.27, -97.74)
        Listings.add("owner@example.com", "far", 30.50, -97.75)
        Listings.add("owner@example.com", "past", 30.27, -97.74, dates = AvailableModel("Jan 1, 2020", "Dec 31, 2020"))
        Listings.add("owner@example.com", "early", 30.27, -97.74, times = AvailableModel("06:00 AM", "08:30 AM"))
        Listings.add("owner@example.com", "small", 30.27, -97.74, size = 2f)
        Listings.add("owner@example.com", "yard", 30.27, -97.74, types = mapOf("Yard" to true))
        val activity = Listings.openAt("dumpee@example.com", 30.26, -97.75)
        assertEquals(6, listed(activity).size)

        shadowOf(activity).clickMenuItem(R.id.searchFilter)
        Listings.settle(activity)
        assertTrue(activity.findViewById<DrawerLayout>(R.id.drawerLayout).isDrawerOpen(GravityCompat.END))
        val filter = activity.findViewById<SearchFilterView>(R.id.searchFilterView)
        Listings.rows(filter.recyclerView)
        val cells = (0 until filter.recyclerView.childCount).map { filter.recyclerView.getChildAt(it) }

        pickers(cells[0].findViewById(R.id.buttonDateFrom))
        val dates = dialogViews().filterIsInstance<DatePicker>()
        // DatePicker months count from 0, so 0 is January, shown as "Jan 01, 2030".
        dates[0].updateDate(2030, 0, 1)
        dates[1].updateDate(2030, 0, 31)
        ok()
        pickers(cells[0].findViewById(R.id.buttonTimeTo))
        val times = dialogViews().filterIsInstance<TimePicker>()
        times[0].hour = 10; times[0].minute = 30
        times[1].hour = 15; times[1].minute = 45
        ok()
        assertEquals(listOf("Jan 01, 2030", "Jan 31, 2030", "10:30 AM", "03:45 PM"),
                listOf(R.id.buttonDateFrom, R.id.buttonDateTo, R.id.buttonTimeFrom, R.id.buttonTimeTo).map { cells[0].findViewById<TextView>(it).text.toString() })
        // Cell 1 is distance, where progress 10 saves 10, and cell 2 is size, where progress 8
        // saves 4.0; setting progress does not call onStopTrackingTouch, so it is called by hand,
        // as the end of a drag would.
        for ((cell, progress) in listOf(1 to 10, 2 to 8)) {
            val seekBar = cells[cell].findViewById<SeekBar>(R.id.seekbar)
            seekBar.progress = progress
            shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        }
        // Clicking unchecks Yard, so it is saved as false and the Yard-only listing drops out.
        cells.flatMap { views(it) }.filterIsInstance<CheckBox>().single { it.text == "Yard" }.performClick()
        filter.btnDone.performClick()
        Listings.settle(activity)

        // Only "pass" survives, and the map's markers are filtered the same way.
        assertEquals(listOf("0.91 miles away"), listed(activity))
        assertEquals(listOf("pass"), Listings.map(activity).markers.map { it.title })
        val saved = FirebaseDatabase.read("users/$dumpee/filterOptions")
        // Database numbers come back as Long, hence 10L and 4L.
        assertEquals(listOf(10L, 4L, false, "Jan 01, 2030", "03:45 PM"), listOf("distance", "dumpsterSize", "wasteType/Yard", "date/from", "time/to").map { saved.child(it).value })

        // A fresh activity must rebuild the drawer from the saved filterOptions.
        val reopened = Listings.openAt("dumpee@example.com", 30.26, -97.75)
        val drawer = reopened.findViewById<SearchFilterView>(R.id.searchFilterView).recyclerView
        val shown = Listings.rows(drawer)
        assertEquals(listOf("10:30 AM", "-", "03:45 PM"), shown[0].takeLast(3))
        assertEquals(listOf("10.0 miles", "4.0"), listOf(shown[1][1], shown[2][1]))
        pickers(drawer.getChildAt(0).findViewById(R.id.buttonTimeFrom))
        val restored = dialogViews().filterIsInstance<TimePicker>()
        // The time dialog opens at the saved times, not at defaults.
        assertEquals(listOf(10, 30, 15, 45), listOf(restored[0].hour, restored[0].minute, restored[1].hour, restored[1].minute))
    }

    @Test
    fun rangesThatTouchTheFilterPassAndOnesThatStartAfterItFail() {
        FirebaseAuth.getInstance().signInWithEmailAndPassword("dumpee@example.com", "secret1")
        AppDriver.idle()
        val types = mutableMapOf("Household" to false, "Yard" to true, "Construction" to false, "Concrete" to false, "Metal" to true)
        // Stored while signed in as the dumpee, so it lands under that user's filterOptions.
        FDatabaseManager.getInstance().updateUserFilterOptions(FilterOptions(AvailableModel("Mar 1, 2030", "Mar 31, 2030"),
                AvailableModel("10:00 AM", "02:00 PM"), 5f, 4f, types, null)) { _, _ -> }
        FirebaseAuth.getInstance().signOut()
        // Each value sits right on an end of the filter: dates start Mar 31, times start at 02:00
        // PM, size equals 4, and Metal matches a selected type.
        Listings.add("owner@example.com", "edges", 30.30, -97.75, size = 4f, types = mapOf("Household" to true, "Metal" to true),
                dates = AvailableModel("Mar 31, 2030", "Apr 30, 2030"), times = AvailableModel("02:00 PM", "06:00 PM"))
        Listings.add("owner@example.com", "later dates", 30.27, -97.74, types = mapOf("Yard" to true), dates = AvailableModel("Apr 1, 2030", "Apr 30, 2030"))
        Listings.add("owner@example.com", "later times", 30.27, -97.74, types = mapOf("Yard" to true), times = AvailableModel("02:30 PM", "06:00 PM"))
        Listings.add("owner@example.com", "smaller", 30.27, -97.74, size = 3.5f, types = mapOf("Yard" to true))
        val activity = Listings.openAt("dumpee@example.com", 30.26, -97.75)
        // Only "edges" is listed; the other three start after the filter's range or fall below its
        // size.
        assertEquals(listOf("2.76 miles away"), listed(activity))
    }
}
