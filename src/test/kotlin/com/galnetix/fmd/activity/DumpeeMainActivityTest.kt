/*
 * Drives the dumpee's main activity on Robolectric as a user would. Each test starts from a reset
 * database with a registered owner and dumpee. It adds listings and rents through the app's own
 * database calls, then opens the app at a place. Finally it checks what the list, map, dialogs and
 * notifications show. The helpers run the main looper after each step, so database listeners have
 * fired before any assertion reads the screen.
 */
package com.galnetix.fmd.activity

import android.Manifest
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.Listings
import com.galnetix.fmd.R
import com.galnetix.fmd.custom.SearchFilterView
import com.galnetix.fmd.fragment.common.AccountingFragment
import com.galnetix.fmd.fragment.dumpee.CompleteRentFragment
import com.galnetix.fmd.fragment.dumpee.DumpsterDetailFragment
import com.galnetix.fmd.fragment.dumpee.FilteredDumpstersListFragment
import com.galnetix.fmd.fragment.dumpee.ProfileFragment
import com.galnetix.fmd.fragment.dumpee.SettingsFragment
import com.galnetix.fmd.fragment.dumpee.TransactionHistoryFragment
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.google.android.gms.maps.model.LatLng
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

@RunWith(RobolectricTestRunner::class)
class DumpeeMainActivityTest {
    /**
     * Uids returned by Accounts.register, used as the owner and dumpee of each rent.
     */
    private lateinit var owner: String
    private lateinit var dumpee: String

    @Before
    fun setUp() {
        // Reset runs first, so these two accounts are the only ones and both start signed out.
        Accounts.reset()
        owner = Accounts.register("owner@example.com", firstName = "Olga", lastName = "Owner")
        dumpee = Accounts.register("dumpee@example.com", firstName = "Dan", lastName = "Dee")
    }

    /**
     * With location denied, the app requests only coarse location and lists nothing. The denial
     * dialog's positive button opens this app's settings page. A later grant fills currentLocation
     * and lists the one nearby listing.
     */
    @Test
    fun asksForLocationAndListsNearbyWhenGrantedOrOffersSettingsWhenDenied() {
        Listings.add("owner@example.com", "1 Main St", 30.27, -97.74)
        val activity = Listings.openAt("dumpee@example.com", null)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.ACCESS_COARSE_LOCATION), request.requestedPermissions.toList())
        // With no location yet, the home list has no rows at all, not even section headers.
        assertEquals(0, Listings.home(activity).size)

        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(AppDriver.texts(dialog.window!!.decorView).contains(activity.getString(R.string.need_location_service)))
        // Cleared so that nextStartedActivity below returns the settings intent rather than an
        // activity started at launch.
        shadowOf(activity).clearNextStartedActivities()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.idle()
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.galnetix.fmd", settings.dataString)

        // The device is placed before the grant so the location read afterwards is this point.
        Listings.placeDevice(30.26, -97.75)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        AppDriver.idle()
        assertEquals(LatLng(30.26, -97.75), AppManager.getInstance().currentLocation)
        // From (30.26, -97.75) to (30.27, -97.74) is 0.01° each way, about 0.69 miles north and
        // 0.60 east, so 0.91 miles.
        assertEquals(listOf("Olga Owner", "Contact info hidden", "0.91 miles away"), Listings.home(activity).single().take(3))
        assertTrue(Listings.map(activity).isMyLocationEnabled)
    }

    /**
     * Checks the home list's sections, the nearby-count dialog and the filter drawer. It then
     * checks that the owner's later changes reach the list and map live. A new listing appears, a
     * shrunk one shows its new space, and a disabled or deleted one drops out.
     */
    @Test
    fun listsRentsAndNearbyListingsThatFollowTheirOwnersOnListAndMap() {
        val a = Listings.add("owner@example.com", "1 Main St", 30.27, -97.74)
        val b = Listings.add("owner@example.com", "2 Main St", 30.28, -97.74)
        // This listing at latitude 40 is rented, yet far beyond the 100 miles the dialog names.
        Listings.rent(Listings.add("owner@example.com", "3 Far Rd", 40.0, -97.74), owner, dumpee, 2f)
        val activity = Listings.openAt("dumpee@example.com", 30.26, -97.75)
        val rows = Listings.home(activity)
        // Rows are the rents header, the one rent, the available header, then a and b, making five
        // in all.
        assertEquals(listOf("My uncompleted rents"), rows[0])
        assertEquals(listOf("Available dumpsters"), rows[2])
        assertEquals(listOf("Olga Owner", "Contact info hidden", "0.91 miles away",
                "Avail. Space: 6.0 yards (of 10.0 yards)\nTYPE: Household\nPrice Per Sq Yard: $44.00", "0.0"), rows[3])
        assertEquals(5, rows.size)

        AppDriver.idle(2500)
        val dialog = ShadowDialog.getLatestDialog()
        // Only a and b count, since the rented listing lies hundreds of miles north.
        assertEquals("There are 2 dumpsters within 100.0 miles of you.", AppDriver.texts(dialog.window!!.decorView)[0])
        dialog.findViewById<View>(R.id.buttonFilter).performClick()
        // Settling lets the drawer's slide finish before isDrawerOpen is read.
        Listings.settle(activity)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        assertTrue(drawer.isDrawerOpen(GravityCompat.END))
        activity.findViewById<SearchFilterView>(R.id.searchFilterView).btnDone.performClick()
        Listings.settle(activity)
        assertFalse(drawer.isDrawerOpen(GravityCompat.END))

        val d = Listings.add("owner@example.com", "4 Main St", 30.25, -97.75)
        Listings.setSpace(b, 3f)
        FDatabaseManager.getInstance().dumpsterEnable(false, a, null)
        // A listing dropped for having no space, then deleted, as the backend's deleteDumpster removes it.
        val e = Listings.add("owner@example.com", "5 Main St", 30.25, -97.75)
        Listings.setSpace(e, 0f)
        FirebaseDatabase.getInstance().reference.child("dumpsters/$e").removeValue()
        AppDriver.idle()
        // drop(3) skips both headers and the rent row. it[2] is the distance and it[3] the space
        // text, cut before its total.
        val after = Listings.home(activity).drop(3).map { it[2] to it[3].substringBefore(" (") }
        // a is gone once disabled and e once deleted. b keeps its place with 3.0 yards, and the
        // new d, 0.01° due south at 0.69 miles, is appended after it rather than sorted by
        // distance.
        assertEquals(listOf("1.50 miles away" to "Avail. Space: 3.0 yards", "0.69 miles away" to "Avail. Space: 6.0 yards"), after)

        shadowOf(activity).clickMenuItem(R.id.map)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.viewMapContainer).visibility)
        val map = Listings.map(activity)
        // Each marker's snippet holds its listing key, and only b and d remain on the map.
        assertEquals(listOf(b, d), map.markers.map { it.snippet }.sorted())
        map.clickMarker(map.markers.first { it.snippet == d })
        assertTrue(AppDriver.texts(map.infoWindowView).contains("4 Main St, Austin, TX 78701"))
        map.clickInfoWindow(map.infoWindowMarker)
        AppDriver.idle()
        assertTrue(activity.activeFragment is DumpsterDetailFragment)
    }

    /**
     * A rent already two days old at launch raises no reminder. Each rent made while the app runs
     * posts one on the app's channel, titled with the dumpee's name.
     */
    @Test
    fun remindsToRateAWorkingRentAndTheReminderOpensTheCompletionScreen() {
        Listings.rent(Listings.add("owner@example.com", "1 Main St", 30.27, -97.74), owner, dumpee, 2f, daysAgo = 2)
        val activity = Listings.openAt("dumpee@example.com", 30.26, -97.75)
        val system = activity.getSystemService(NotificationManager::class.java)
        assertEquals(0, shadowOf(system).allNotifications.size)

        val first = Listings.rent(Listings.add("owner@example.com", "2 Main St", 30.27, -97.74), owner, dumpee, 2f)
        val note = shadowOf(system).allNotifications.single()
        assertEquals(activity.getString(R.string.notification_channel), note.channelId)
        assertNotNull(system.getNotificationChannel(note.channelId))
        // The title is the dumpee's first and last name as registered.
        assertEquals("Dan Dee", note.extras.getString("android.title"))

        // A second rent's reminder leaves the first reminder opening its own rent.
        Listings.rent(Listings.add("owner@example.com", "3 Main St", 30.27, -97.74), owner, dumpee, 2f)
        assertEquals(2, shadowOf(system).allNotifications.size)
        // Starting the first reminder's saved intent opens the completion screen for the first
        // rent, so the second reminder did not replace it.
        val opened = AppDriver.start(shadowOf(note.contentIntent).savedIntent) as DumpeeMainActivity
        assertEquals(first.key, (opened.activeFragment as CompleteRentFragment).rent.key)
    }

    /**
     * Opens the drawer from the toolbar and visits each drawer screen, checking back behaviour. It
     * then opens a listing and returns through the toolbar. Finally it logs out and checks that
     * the list stops updating.
     */
    @Test
    fun drawerToolbarAndBackNavigateAndLogoutStopsTheList() {
        val activity = Listings.openAt("dumpee@example.com", 30.26, -97.75)
        val drawer = activity.findViewById<DrawerLayout>(R.id.drawerLayout)
        val menu = activity.findViewById<NavigationView>(R.id.navView).menu
        val toolbar = activity.toolbar()!!
        // single() asserts the toolbar holds exactly one ImageButton. It opens the drawer here and
        // later leads back from the detail screen.
        val toolbarButton = (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.filterIsInstance<ImageButton>().single()
        toolbarButton.performClick()
        Listings.settle(activity)
        assertTrue(drawer.isDrawerOpen(GravityCompat.START))

        for ((item, screen) in listOf(R.id.nav_trans_history to TransactionHistoryFragment::class.java, R.id.nav_settings to SettingsFragment::class.java,
                R.id.nav_profile to ProfileFragment::class.java, R.id.nav_accounting to AccountingFragment::class.java,
                R.id.nav_home to FilteredDumpstersListFragment::class.java)) {
            menu.performIdentifierAction(item, 0)
            Listings.settle(activity)
            assertEquals(screen, activity.activeFragment!!.javaClass)
            assertFalse(drawer.isDrawerOpen(GravityCompat.START))
            // Back stays on each top-level screen, and leaves accounting for the screen before it.
            activity.onBackPressed()
            AppDriver.idle()
            assertEquals(if (screen == AccountingFragment::class.java) ProfileFragment::class.java else screen, activity.activeFragment!!.javaClass)
            assertFalse(activity.isFinishing)
        }

        Listings.add("owner@example.com", "1 Main St", 30.27, -97.74)
        // single() asserts the new listing is the only row before it is clicked.
        Listings.home(activity).single()
        activity.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        AppDriver.idle()
        assertTrue(activity.activeFragment is DumpsterDetailFragment)
        toolbarButton.performClick()
        AppDriver.idle()
        // The same toolbar button now returns from the detail screen to the list.
        assertTrue(activity.activeFragment is FilteredDumpstersListFragment)

        // Logout signs the user out and finishes the activity.
        menu.performIdentifierAction(R.id.menu_logout, 0)
        AppDriver.idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertTrue(activity.isFinishing)
        Listings.add("owner@example.com", "2 Main St", 30.27, -97.74)
        // The listing added after logout never reaches the adapter, which still holds one item.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.recyclerView).adapter!!.itemCount)
    }
}
