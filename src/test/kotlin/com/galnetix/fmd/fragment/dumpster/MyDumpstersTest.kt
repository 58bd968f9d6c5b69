/*
 * Drives the owner's home screen under Robolectric against the app's database, writing listings
 * and rents from outside the screen and checking what the home list and map then show. Each test
 * registers accounts through Accounts and opens DumpsterMainActivity as an owner. It then acts
 * through small helpers, each of which ends by idling the main looper so that database answers and
 * fragment changes land before the next check. reset runs both before and after each test, so no
 * account or data crosses from one test into another. The tall screen config lets the tests reach
 * rows by child index.
 */
package com.galnetix.fmd.fragment.dumpster

import android.app.NotificationManager
import android.support.design.widget.NavigationView
import android.support.v7.widget.RecyclerView
import android.view.View
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.DumpsterMainActivity
import com.galnetix.fmd.fragment.dumpee.CompleteRentFragment
import com.galnetix.fmd.models.AvailableModel
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.DumpsterImage
import com.galnetix.fmd.models.LatLng
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.UserType
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A tall screen, so every row of the home list is laid out.
@Config(qualifiers = "h2000dp")
@RunWith(RobolectricTestRunner::class)
class MyDumpstersTest {
    private val db = FDatabaseManager.getInstance()
    private lateinit var main: DumpsterMainActivity

    /**
     * Casts whatever fragment the activity shows, so calling it while another screen is up throws
     * ClassCastException.
     */
    private fun home() = main.activeFragment as MyDumpsterListFragment
    private fun rows() = home().requireView().findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Returns every shown text in the rows in layout order; the tests filter by first character to
     * keep only the headers, names and addresses they check.
     */
    private fun texts() = AppDriver.texts(rows())
    /**
     * Runs a toolbar item as if tapped, then idles 100 ms so the switch between list and map takes
     * effect before the caller reads the screen.
     */
    private fun menu(id: Int) { main.toolbar().menu.performIdentifierAction(id, 0); AppDriver.idle(100) }
    private fun back() { main.onBackPressed(); AppDriver.idle(100) }
    private fun drawer(id: Int) { main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.navView)!!.menu.findItem(id)); AppDriver.idle(100) }
    /**
     * The callback must have run by the time getMapAsync returns; if it has not, map is still null
     * and the !! throws.
     */
    private fun map(): GoogleMap {
        var map: GoogleMap? = null
        (home().childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment).getMapAsync { map = it }
        return map!!
    }

    /**
     * Every listing shares one city, state and ZIP, so its row reads "<address>, Springfield, IL
     * 62701" and markers can be told apart by latitude alone.
     */
    private fun listing(ownerId: String, address: String, lat: Double) = Dumpster(ownerId, address, "Springfield", "IL", "62701",
            LatLng(lat, -89.6), 30f, 30f, hashMapOf("Yard" to true), AvailableModel("Jun 1, 2030", "Jun 9, 2030"),
            AvailableModel("08:00 AM", "05:00 PM"), true, false, listOf(DumpsterImage("a", "file:///tmp/a.jpg")), 1L, 1L, true, null, 30f)

    /**
     * Both annotations sit on one method, so the account store is cleared before and after every
     * test.
     */
    @Before
    @After
    fun reset() = Accounts.reset()

    @Test
    fun homeListAndMapFollowTheDatabaseAndOpenListingsAndRents() {
        val ownerId = Accounts.register("owner@example.com")
        val dumpeeId = Accounts.register("dee@example.com", phone = "(555) 987-6543", firstName = "Dan", lastName = "Dee")
        // This listing belongs to the dumpee and is written before the app opens; it must never
        // appear on the owner's list or map.
        val other = listing(dumpeeId, "9 Far Rd", 40.0)
        db.addDumpster(other) { _, _ -> }
        main = Accounts.openAppAs("owner@example.com", UserType.DUMPSTER) as DumpsterMainActivity

        // Written by other writers while the list shows: a listing, a rent on it, a change, a second listing.
        val first = listing(ownerId, "12 Main St", 39.8)
        db.addDumpster(first) { _, _ -> }
        AppDriver.idle(100)
        // Only the owner's listing passes: "9 Far Rd" belongs to the dumpee and is left out.
        assertEquals(listOf("12 Main St, Springfield, IL 62701"), texts().filter { it.startsWith("1") || it.startsWith("9") })
        db.createRent(Rent(first.key, ownerId, dumpeeId, 2f, hashMapOf("Yard" to true), 30f)) { _, _ -> }
        // Writes the address field straight through Firebase rather than the manager, so the list
        // has to pick up a raw change to a listing it already shows.
        FirebaseDatabase.getInstance().reference.child("dumpsters/${first.key}/address").setValue("14 Main St")
        val second = listing(ownerId, "40 Oak Ave", 41.0)
        db.addDumpster(second) { _, _ -> }
        AppDriver.idle(100)
        // The sections come in a fixed order: the rents header, the dumpee's full name for the new
        // rent, the listings header, then the owner's two listings, the first already showing its
        // changed address.
        assertEquals(listOf("My uncompleted rents", "Dan Dee", "My dumpsters", "14 Main St, Springfield, IL 62701", "40 Oak Ave, Springfield, IL 62701"),
                texts().filter { it.startsWith("M") || it.startsWith("D") || it.startsWith("1") || it.startsWith("4") })

        menu(R.id.map)
        assertEquals(View.VISIBLE, home().requireView().findViewById<View>(R.id.viewMapContainer).visibility)
        // Markers follow the order the listings were added; the other owner's listing at latitude
        // 40.0 is absent.
        assertEquals(listOf(39.8, 41.0), map().markers.map { it.position.latitude })
        map().clickMarker(map().markers[0])
        assertTrue(AppDriver.texts(map().infoWindowView!!).contains("14 Main St, Springfield, IL 62701"))
        // Tapping the second marker's info window opens that listing in the edit screen, which the
        // address field confirms.
        map().clickInfoWindow(map().markers[1])
        AppDriver.idle(100)
        assertEquals("40 Oak Ave", (main.activeFragment as CreateEditDumpster).requireView().findViewById<android.widget.EditText>(R.id.edtAddress).text.toString())
        back()
        // Still exactly two markers after coming back, so returning does not add them again.
        assertEquals(2, map().markers.size)
        menu(R.id.list)

        // Child 1 is the rent row under the first header, so tapping it opens the rent completion
        // screen.
        rows().getChildAt(1).performClick()
        AppDriver.idle(100)
        assertTrue(main.activeFragment is CompleteRentFragment)
        back()
        // Child 3 is the first listing under the second header, which opens the edit screen.
        rows().getChildAt(3).performClick()
        AppDriver.idle(100)
        assertTrue(main.activeFragment is CreateEditDumpster)
        back()

        // Removing the second listing must take it off both the list and the map, leaving one
        // marker.
        FirebaseDatabase.getInstance().reference.child("dumpsters/${second.key}").removeValue()
        AppDriver.idle(100)
        assertTrue(texts().none { it.startsWith("40 Oak Ave") })
        assertEquals(1, map().markers.size)

        // After logout the list hears no more writes.
        val list = home()
        // list, taken just above, keeps the old home fragment so its adapter can still be read
        // after the activity starts finishing.
        main.onNavigationItemSelected(main.findViewById<NavigationView>(R.id.navView)!!.menu.findItem(R.id.menu_logout))
        db.addDumpster(listing(ownerId, "50 Elm St", 42.0)) { _, _ -> }
        AppDriver.idle(100)
        assertTrue(main.isFinishing)
        // Four items remain: two headers, the rent row and the one listing left; the listing
        // written after logout is not added.
        assertEquals(4, list.requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }

    @Test
    fun backFromAccountingShowsTheListAgain() {
        Accounts.register("owner@example.com")
        main = Accounts.openAppAs("owner@example.com", UserType.DUMPSTER) as DumpsterMainActivity
        // Accounting opens from the drawer, and back must return home rather than close the
        // activity.
        drawer(R.id.nav_accounting)
        back()
        assertFalse(main.isFinishing)
        assertTrue(main.activeFragment is MyDumpsterListFragment)
    }

    @Test
    fun listingsThatLeftTheListMayChangeOrGo() {
        val ownerId = Accounts.register("owner@example.com")
        main = Accounts.openAppAs("owner@example.com", UserType.DUMPSTER) as DumpsterMainActivity
        val full = listing(ownerId, "12 Main St", 39.8)
        val gone = listing(ownerId, "40 Oak Ave", 41.0)
        db.addDumpster(full) { _, _ -> }
        db.addDumpster(gone) { _, _ -> }
        AppDriver.idle(100)
        // With no space left a listing leaves the list; later it is removed, or gets space again.
        val dumpsters = FirebaseDatabase.getInstance().reference.child("dumpsters")
        for (key in listOf(full.key, gone.key)) dumpsters.child("$key/availableSize").setValue(0)
        AppDriver.idle(100)
        // One listing that left the list is removed and the other gets space again; the list has
        // to absorb both changes to entries it no longer holds and still take a new listing.
        dumpsters.child(gone.key).removeValue()
        dumpsters.child("${full.key}/availableSize").setValue(5)
        db.addDumpster(listing(ownerId, "50 Elm St", 42.0)) { _, _ -> }
        AppDriver.idle(100)
        assertTrue(texts().contains("50 Elm St, Springfield, IL 62701"))
    }

    @Test
    fun eachRatingReminderOpensItsOwnRentAfterHomeIsOpenedAgain() {
        val ownerId = Accounts.register("owner@example.com")
        val dumpeeId = Accounts.register("dee@example.com", phone = "(555) 987-6543", firstName = "Dan", lastName = "Dee")
        main = Accounts.openAppAs("owner@example.com", UserType.DUMPSTER) as DumpsterMainActivity
        val dumpster = listing(ownerId, "12 Main St", 39.8)
        db.addDumpster(dumpster) { _, _ -> }
        // Home is reopened from the drawer before the rents are written, so the reminders come
        // from the second home fragment.
        drawer(R.id.nav_home)
        // Two rents on the same listing, each written as it is built.
        val rents = List(2) { Rent(dumpster.key, ownerId, dumpeeId, 2f, hashMapOf("Yard" to true), 30f).also { db.createRent(it) { _, _ -> } } }
        AppDriver.idle(100)
        assertEquals(listOf("Dan Dee", "Dan Dee"), texts().filter { it.startsWith("D") })
        val notifications = shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications
        // The sets match, so every rent key appears under "drentKey" in some reminder's intent and
        // no other key does.
        assertEquals(rents.map { it.key }.toSet(), notifications.map { shadowOf(it.contentIntent).savedIntent.getStringExtra("drentKey") }.toSet())
    }
}
