/*
 * Hosts the dumpee side of the app: a toolbar, a left navigation drawer and a right search-filter
 * drawer around one fragment container, whose screens it swaps through BaseActivity's
 * replaceFragment. On creation it shows the filtered dumpster list. When launched with a rating
 * request, it also loads the rent and pushes the completion screen over that list. Each start
 * checks coarse-location permission and, once it is granted, stores the last known location in
 * AppManager and refreshes the list. Filter edits flow from the right drawer through updateFilter,
 * which saves the options to the database before asking the list to refresh.
 */
package com.galnetix.fmd.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.design.widget.NavigationView
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.MenuItem
import android.view.View
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.adapter.dumpee.SearchFilterAdapter
import com.galnetix.fmd.custom.SearchFilterView
import com.galnetix.fmd.fragment.BaseFragment
import com.galnetix.fmd.fragment.common.AccountingFragment
import com.galnetix.fmd.fragment.dumpee.CompleteRentFragment
import com.galnetix.fmd.fragment.dumpee.DumpsterDetailFragment
import com.galnetix.fmd.fragment.dumpee.DumpsterRentFragment
import com.galnetix.fmd.fragment.dumpee.DumpsterReviewsFragment
import com.galnetix.fmd.fragment.dumpee.FilteredDumpstersListFragment
import com.galnetix.fmd.fragment.dumpee.ProfileFragment
import com.galnetix.fmd.fragment.dumpee.SettingsFragment
import com.galnetix.fmd.fragment.dumpee.TransactionHistoryFragment
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.models.Review
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import com.galnetix.fmd.utils.MessageEvent
import com.galnetix.fmd.utils.MessageEventType
import kotlinx.android.synthetic.main.activity_dumpee_main.*
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

class DumpeeMainActivity: BaseActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {

    companion object {
        private const val TAG = "DumpeeMainActivity"

        /**
         * Matches the location permission result in onRequestPermissionsResult; results with any
         * other code are ignored there.
         */
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 34

    }

    private lateinit var fusedLocationClient: FusedLocationProviderClient

    /**
     * True until the first home list is built, so only that FilteredDumpstersListFragment is told
     * it is the first showing; gotoHomeFragment and isRating both clear it.
     */
    private var isFirstShow: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_dumpee_main)

        isFirstShow = true

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener(this)

        navView.setNavigationItemSelectedListener(this)

        // Only the right filter drawer matters here: closing it, by swipe or by the Done button,
        // pushes the edited filter to the list, while closing the left menu does nothing.
        drawerLayout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {}
            override fun onDrawerOpened(drawerView: View) {}
            override fun onDrawerClosed(drawerView: View) {
                if (drawerView == navSearchFilter) {
                    updateFilter()
                }
            }
            override fun onDrawerStateChanged(newState: Int) {
            }
        })

        setUpSearchView()

        // Runs before isRating clears isFirstShow, so the initial home list still receives true.
        gotoHomeFragment()

        // Held weakly so the pending database callback does not keep the activity reachable.
        val weakThis = WeakReference(this@DumpeeMainActivity)

        if (isRating()) {
            val key = intent.getStringExtra("rentKey")

            // Fetches the rent named by the "rentKey" extra. On a non-null result it pushes the
            // completion screen above the home list and dismisses the notification whose ID came
            // in "notificationDumpsterID" (0 when absent); a null result changes nothing.
            FDatabaseManager.getInstance().getRentInformation(key) { rent, _ ->
                if (rent != null) {
                    weakThis.get()!!.gotoCompleteRentFragment(rent)

                    NotificationManagerCompat.from(weakThis.get()!!).cancel(intent.getIntExtra("notificationDumpsterID", 0))
                }
            }
        }
    }

    /**
     * Binds the right drawer's list to the signed-in user's filterOptions; with no user the list
     * gets no adapter, but Done is still wired.
     */
    private fun setUpSearchView() {
        val currentUser = AppManager.getInstance().currentUser
        if (currentUser != null) {
            val adapter = SearchFilterAdapter(this@DumpeeMainActivity, currentUser.filterOptions)

            searchFilterView.recyclerView.adapter = adapter
        }

        // Done asks the visible list to recompute with an UPDATE_DISTANCE event, then closes the
        // drawer, which in turn fires onDrawerClosed and so updateFilter.
        searchFilterView.btnDone.setOnClickListener {
            val activeFragment = activeFragment

            if (activeFragment != null && activeFragment is FilteredDumpstersListFragment) {
                activeFragment.onMessageEvent(MessageEvent(MessageEventType.UPDATE_DISTANCE, 0))
            }

            drawerLayout.closeDrawer(GravityCompat.END)
        }
    }

    override fun onDestroy() {
        System.gc()

        super.onDestroy()
    }

    /**
     * Besides reading the "needRate" extra (false when absent), it clears isFirstShow as a side
     * effect.
     */
    private fun isRating(): Boolean {
        isFirstShow = false

        return intent.getBooleanExtra("needRate", false)
    }

    /**
     * Runs on every start, so coming back after granting the permission in settings fetches the
     * location again.
     */
    override fun onStart() {
        super.onStart()

        if (!checkPermissions()) {
            requestPermissions()
        } else {
            getLastLocation()
        }
    }

    /**
     * Every item except logout swaps the content screen. Logout signs out of Firebase, posts
     * LOGGED_OUT on the default EventBus and finishes the activity. The left drawer is closed in
     * all cases and the selection is always reported as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.nav_home -> gotoHomeFragment()
            R.id.nav_trans_history -> gotoTransactionHistoryFragment()
            R.id.nav_settings -> gotoSettingFragment()
            R.id.nav_profile -> gotoProfileFragment()
            R.id.nav_accounting -> gotoAccountingFragment()
            R.id.menu_logout -> {
                FirebaseAuth.getInstance().signOut()

                EventBus.getDefault().post(MessageEvent(MessageEventType.LOGGED_OUT, null))

                finish()
            }
        }

        drawerLayout.closeDrawer(GravityCompat.START)

        return true
    }

    /**
     * Toolbar navigation button: on the list and the drawer-reachable screens it opens the left
     * menu, and on pushed screens such as detail, reviews, rent or completion it acts as back.
     */
    override fun onClick(v: View?) {
        val activeFragment = activeFragment

        if (activeFragment == null || activeFragment is FilteredDumpstersListFragment || activeFragment is SettingsFragment || activeFragment is ProfileFragment || activeFragment is TransactionHistoryFragment || activeFragment is AccountingFragment) {
            drawerLayout.openDrawer(GravityCompat.START)
        } else {
            onBackPressed()
        }
    }

    fun openFilterNavigationMenu() {
        drawerLayout.openDrawer(GravityCompat.END)
    }

    /**
     * Back is swallowed on the list, settings, profile and transaction history screens, so from
     * them it never leaves the activity; AccountingFragment is not in this check, so back there
     * takes the default path.
     */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(R.id.contentContainer) as? BaseFragment

        if (fragment is FilteredDumpstersListFragment || fragment is SettingsFragment || fragment is ProfileFragment || fragment is TransactionHistoryFragment) {

        } else {
            super.onBackPressed()

            // fragment was captured before the pop, so this detects leaving the completion screen
            // and then refreshes the list now exposed beneath it.
            if (fragment is CompleteRentFragment) {
                val activeFragment = activeFragment

                if (activeFragment != null && activeFragment is FilteredDumpstersListFragment) {
                    activeFragment.onMessageEvent(MessageEvent(MessageEventType.UPDATE_DISTANCE, 0))
                }
            }
        }
    }

    override fun toolbar(): Toolbar? {
        return findViewById<Toolbar>(R.id.toolbar)
    }

    override fun fragmentContainer(): Int {
        return R.id.contentContainer
    }

    /**
     * Builds a fresh list each time rather than reusing one, passing the first-show flag once and
     * then clearing it.
     */
    fun gotoHomeFragment() {
        val homeFragment = FilteredDumpstersListFragment.newInstance()
        homeFragment.isFirstShow = isFirstShow

        if (isFirstShow) {
            isFirstShow = false
        }

        replaceFragment(homeFragment, false, false)
    }

    /**
     * Screens pushed from the list use replaceFragment's default arguments, unlike the drawer
     * destinations, which pass animated = false.
     */
    fun gotoDumpsterDetail(dumpster: Dumpster) {
        val fragment = DumpsterDetailFragment.newInstance(dumpster)

        replaceFragment(fragment)
    }

    fun gotoReviewsAll(reviews: List<Review>, dumpster: Dumpster) {
        val fragment = DumpsterReviewsFragment.newInstance(reviews, dumpster)

        replaceFragment(fragment)
    }

    fun gotoTakeDumpPicture(dumpster: Dumpster) {
        val fragment = DumpsterRentFragment.newInstance(dumpster)

        replaceFragment(fragment)
    }

    fun gotoCompleteRentFragment(rent: Rent) {
        val completeRentFragment = CompleteRentFragment.newInstance(rent)

        replaceFragment(completeRentFragment)
    }

    private fun gotoTransactionHistoryFragment() {
        val transactionHistoryFragment = TransactionHistoryFragment.newInstance()

        replaceFragment(transactionHistoryFragment, animated = false)
    }

    private fun gotoSettingFragment() {
        val settingFragment = SettingsFragment.newInstance()

        replaceFragment(settingFragment, animated = false)
    }

    private fun gotoProfileFragment() {
        val profileFragment = ProfileFragment.newInstance()

        replaceFragment(profileFragment, animated = false)
    }

    private fun gotoAccountingFragment() {
        val accountingFragment = AccountingFragment.newInstance()

        replaceFragment(accountingFragment, animated = false)
    }

    /**
     * Acts only when the list is showing: it saves the current user's filterOptions to the
     * database without waiting for or checking the result, then refreshes the list at once. Any
     * exception, including a missing current user, is caught and ignored.
     */
    internal fun updateFilter() {
        try {
            val activeFragment = activeFragment

            if (activeFragment != null && activeFragment is FilteredDumpstersListFragment) {
                FDatabaseManager.getInstance().updateUserFilterOptions(AppManager.getInstance().currentUser!!.filterOptions) { _, _ -> }

                activeFragment.refreshFilter()
            }
        } catch (e: Exception) {

        }
    }

    /**
     * The lint suppression relies on callers reaching this only after checkPermissions passed or
     * the permission was just granted.
     */
    @SuppressLint("MissingPermission")
    private fun getLastLocation() {
        val weakThis = WeakReference(this)

        // The listener is tied to the activity, so it is removed when the activity stops. A null
        // location, when none is cached yet, is logged like a failure and leaves currentLocation
        // unchanged.
        fusedLocationClient.lastLocation.addOnCompleteListener(this) { task ->
            if (task.isSuccessful && task.result != null) {
                AppManager.getInstance().currentLocation = LatLng(task.result.latitude, task.result.longitude)

                if (weakThis.get() != null) {
                    weakThis.get()!!.updateFilter()
                }
            } else {
                Log.w(TAG, "getLastLocation:exception", task.exception)
            }
        }
    }

    /**
     * Only coarse location is checked and requested; fine location is never asked for here.
     */
    private fun checkPermissions(): Boolean {
        return ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun startLocationPermissionRequest() {
        ActivityCompat.requestPermissions(this,
            arrayOf(android.Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_PERMISSIONS_REQUEST_CODE)
    }

    /**
     * Whether or not a rationale is due, the same system request is made; the branch only changes
     * the log message.
     */
    private fun requestPermissions() {
        val shouldProvideRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(this,
                android.Manifest.permission.ACCESS_COARSE_LOCATION)

        if (shouldProvideRationale) {
            Log.i(TAG, "Displaying permission rationale to provide additional context.")

            startLocationPermissionRequest()
        } else {
            Log.i(TAG, "Requesting permission")
            // Request permission. It's possible this can be auto answered if device policy
            // sets the permission in a given state or the user denied the request previously
            // but didn't check the "Don't ask again" checkbox.
            startLocationPermissionRequest()
        }
    }

    /**
     * Only the first result is read, matching the single permission requested. On denial a dialog
     * offers to open the app-details settings screen; its positive action starts that screen as a
     * new task for the package URI built below.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        Log.i(TAG, "onRequestPermissionResult")
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
            if (grantResults.isEmpty()) {
                // If user interaction was interrupted, the permission request is cancelled and you
                // receive empty arrays.
                Log.i(TAG, "User interaction was cancelled.")
            } else if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getLastLocation()
            } else {
                Global.showDialog(this, R.string.location_service, R.string.need_location_service, R.string.settings, R.string.cancel, {
                    val intent = Intent()
                    intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    val uri = Uri.fromParts("package", packageName, null)
                    intent.data = uri
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                })
            }
        }
    }
}
