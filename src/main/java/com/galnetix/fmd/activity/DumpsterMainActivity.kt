/*
 * Hosts the dumpster user's screens, swapping fragments into R.id.contentContainer through
 * BaseActivity.replaceFragment and switching among them from a navigation drawer. Startup always
 * shows the dumpster list first; when the launching intent carries the "dneedRate" flag, the rent
 * named by "drentKey" is fetched and CompleteRentFragment is shown over the list. The toolbar's
 * navigation button and the back key both check which fragment is active. On top-level screens the
 * button opens the drawer and back does nothing; deeper screens pop back. Logging out signs out of
 * Firebase, posts LOGGED_OUT on the EventBus and finishes the activity.
 */
package com.galnetix.fmd.activity

import android.os.Bundle
import android.support.design.widget.NavigationView
import android.support.v4.app.Fragment
import android.support.v4.app.NotificationManagerCompat
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.view.View
import com.google.firebase.auth.FirebaseAuth
import com.galnetix.fmd.R
import com.galnetix.fmd.fragment.BaseFragment
import com.galnetix.fmd.fragment.common.AccountingFragment
import com.galnetix.fmd.fragment.common.ToSFragment
import com.galnetix.fmd.fragment.dumpee.CompleteRentFragment
import com.galnetix.fmd.fragment.dumpee.ProfileFragment
import com.galnetix.fmd.fragment.dumpee.SettingsFragment
import com.galnetix.fmd.fragment.dumpee.TransactionHistoryFragment
import com.galnetix.fmd.fragment.dumpster.AwardedDetailFragment
import com.galnetix.fmd.fragment.dumpster.CreateEditDumpster
import com.galnetix.fmd.fragment.dumpster.MyDumpsterListFragment
import com.galnetix.fmd.fragment.dumpster.RateDumpeeFragment
import com.galnetix.fmd.fragment.dumpster.VerifyFragment
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.MessageEvent
import com.galnetix.fmd.utils.MessageEventType
import org.greenrobot.eventbus.EventBus
import java.lang.ref.WeakReference

class DumpsterMainActivity : BaseActivity(), NavigationView.OnNavigationItemSelectedListener, View.OnClickListener {
    override fun fragmentContainer(): Int {
        return R.id.contentContainer
    }

    /**
     * Public and nullable; nothing in this class reads or assigns it.
     */
    public var tosListener: ToSFragment.NoticeDialogListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dumpster_main)

        setSupportActionBar(toolbar())
        toolbar().setNavigationOnClickListener(this)

        val navView = findViewById<NavigationView>(R.id.navView)
        navView.setNavigationItemSelectedListener(this)

        // The list is installed before any rent lookup, so a CompleteRentFragment opened by the
        // callback sits above it and back returns to the list.
        this.gotoHomeFragment()

        // The asynchronous rent callback reaches the activity through this weak reference, so a
        // pending lookup does not keep a finished activity alive.
        val weakThis = WeakReference(this)

        if (isRating()) {
            FDatabaseManager.getInstance()
                    .getRentInformation(intent.getStringExtra("drentKey"), { rent, _ ->
                        if (rent != null) {
                            weakThis.get()!!.gotoCompleteRentFragment(rent)
                            // Clears the notification that launched the rating flow; if the intent
                            // lacks the id extra, notification id 0 is cancelled.
                            NotificationManagerCompat.from(weakThis.get()!!).cancel(intent.getIntExtra("notificationDumpsterID_Dumpster", 0))
                        }
                    })
        }
    }

    /**
     * False when the intent has no "dneedRate" extra, so a normal launch skips the rent lookup.
     */
    private fun isRating() = intent.getBooleanExtra("dneedRate", false)

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.nav_accounting -> {
                gotoAccountingFragment()
            }
            R.id.nav_home -> {
                gotoHomeFragment()
            }
            R.id.nav_trans_history -> {
                gotoTransactionHistoryFragment()
            }
            R.id.nav_settings -> {
                gotoSettingFragment()
            }
            R.id.nav_profile -> {
                gotoProfileFragment()
            }
            R.id.menu_logout -> {
                FirebaseAuth.getInstance().signOut()
                EventBus.getDefault().post(MessageEvent(MessageEventType.LOGGED_OUT, null))
                finish()
            }
        }
        findViewById<DrawerLayout>(R.id.drawerLayout).closeDrawer(GravityCompat.START)
        return true
    }

    override fun onClick(v: View?) {
        val fragment = getActiveFragment()
        // A null active fragment counts as top level, so the button opens the drawer.
        // AccountingFragment is top level here but not in onBackPressed, where back pops it.
        if (fragment is MyDumpsterListFragment ||
                fragment is SettingsFragment ||
                fragment is ProfileFragment ||
                fragment is TransactionHistoryFragment ||
                fragment is AccountingFragment ||
                fragment == null) {
            findViewById<DrawerLayout>(R.id.drawerLayout).openDrawer(GravityCompat.START)
        } else {
            onBackPressed()
        }
    }

    override fun onBackPressed() {
        // Read before super.onBackPressed, so this is the fragment being left, not the one that
        // will show afterwards.
        val baseFragment = supportFragmentManager.findFragmentById(R.id.contentContainer) as? BaseFragment
        if (baseFragment is MyDumpsterListFragment ||
                baseFragment is SettingsFragment ||
                baseFragment is ProfileFragment ||
                baseFragment is TransactionHistoryFragment) {
            // Back does nothing on the top-level fragments
        } else {
            super.onBackPressed()
            when (baseFragment) {
                // If Complete Rent Fragment
                is CompleteRentFragment -> {
                    // Looked up again after the pop; if leaving CompleteRentFragment reveals the
                    // list, it gets an UPDATE_DISTANCE event with value 0 directly, not through
                    // the EventBus.
                    val currentFragment = this.getActiveFragment()
                    if (currentFragment is MyDumpsterListFragment) {
                        currentFragment.onMessageEvent(MessageEvent(MessageEventType.UPDATE_DISTANCE, 0))
                    }
                }
            }
        }
    }

    override fun toolbar(): Toolbar {
        return findViewById(R.id.toolbar)
    }

    private fun gotoHomeFragment() {
        // Passes false for adding to the back stack and false for animation, so back cannot pop
        // the home screen.
        replaceFragment(MyDumpsterListFragment.newInstance(), false, false)
    }

    fun gotoVerifyFragment() {
        replaceFragment(VerifyFragment.newInstance(), animated = false)
    }

    fun gotoDumpsterDetail(dumpster: Dumpster) {
        replaceFragment(CreateEditDumpster.newInstance(false, dumpster))
    }

    fun gotoCompleteRentFragment(rent: Rent) {
        replaceFragment(CompleteRentFragment.newInstance(rent))
    }

    fun gotoAccountingFragment() {
        replaceFragment(AccountingFragment.newInstance(), animated = false)
    }

    fun gotoDumpsterAwardedDetail(rent: Rent) {
        replaceFragment(AwardedDetailFragment.newInstance(rent))
    }

    fun gotoDumpsterWorkingDetail(rent: Rent) {
        // Goes straight to the rating screen for the dumpee on this rent.
        this.gotoRateDumper(rent)
    }

    private fun gotoRateDumper(rent: Rent) {
        replaceFragment(RateDumpeeFragment.newInstance(rent))
    }

    private fun gotoTransactionHistoryFragment() {
        replaceFragment(TransactionHistoryFragment.newInstance(), animated = false)
    }

    private fun gotoSettingFragment() {
        replaceFragment(SettingsFragment.newInstance(), animated = false)
    }

    private fun gotoProfileFragment() {
        replaceFragment(ProfileFragment.newInstance(), animated = false)
    }
}
