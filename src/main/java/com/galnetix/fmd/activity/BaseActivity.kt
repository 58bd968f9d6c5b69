/*
 * Common base of the app's activities. Each subclass names the container its screens are swapped
 * into and its toolbar, if any; this class does the fragment transactions, the toolbar's back or
 * menu button and title, the progress HUD, and the coarse-location permission request. Permission
 * and activity results that reach the activity are handed on to its fragments, which check the
 * request codes themselves.
 */
package com.galnetix.fmd.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AppCompatActivity
import android.support.v7.graphics.drawable.DrawerArrowDrawable
import android.support.v7.widget.Toolbar
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        /**
         * The location request code that MyMapFragment and CreateEditDumpster compare in their
         * onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    }

    /**
     * Fetched fresh from the shared FirebaseDatabase instance on every read.
     */
    protected val mRealtimeDB: DatabaseReference
        get() = FirebaseDatabase.getInstance().reference

    /**
     * The id of the view that replaceFragment swaps screens into.
     */
    abstract fun fragmentContainer(): Int

    /**
     * Null when the screen has no toolbar view.
     */
    abstract fun toolbar(): Toolbar?

    /**
     * The fragment now in the container, or null before the first one is added.
     */
    val activeFragment: Fragment?
        get() = supportFragmentManager.findFragmentById(fragmentContainer())

    /**
     * The same as activeFragment, for callers that use the method form. Its JVM name differs so
     * it does not clash with the property's getter.
     */
    @JvmName("findActiveFragment")
    fun getActiveFragment(): Fragment? = activeFragment

    /**
     * With addToBackStack the previous screen comes back on back; animated fades the screens.
     */
    open fun replaceFragment(fragment: Fragment, addToBackStack: Boolean = true, animated: Boolean = true) {
        val transaction = supportFragmentManager.beginTransaction()
        if (animated) {
            transaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                    android.R.anim.fade_in, android.R.anim.fade_out)
        }
        transaction.replace(fragmentContainer(), fragment)
        if (addToBackStack) {
            transaction.addToBackStack(null)
        }
        transaction.commit()
    }

    /**
     * The navigation button is always shown: a back arrow on pushed screens, a menu icon on
     * top-level ones. What a tap does is left to the toolbar's click listener in the subclass.
     */
    fun showBackButton(show: Boolean, title: String?) {
        val actionBar = supportActionBar ?: return
        actionBar.setDisplayHomeAsUpEnabled(true)
        actionBar.setHomeAsUpIndicator(DrawerArrowDrawable(actionBar.themedContext).apply { progress = if (show) 1f else 0f })
        actionBar.title = title
    }

    fun showProgressHUD(message: String? = null): KProgressHUD = Global.showProgressHUD(this, message)

    fun checkLocationPermissions(): Boolean {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
    }

    fun requestLocationPermissions() {
        ActivityCompat.requestPermissions(this,
                arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION),
                REQUEST_PERMISSIONS_REQUEST_CODE)
    }

    /**
     * A request made by the activity is answered to the activity only, so every fragment, child
     * fragments such as the map included, is given the result.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        forEachFragment(supportFragmentManager) {
            it.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Results of activities started by the activity itself, such as the Google Pay sheet, are
     * given to every fragment as well.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        forEachFragment(supportFragmentManager) {
            it.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun forEachFragment(fragmentManager: FragmentManager, action: (Fragment) -> Unit) {
        for (fragment in fragmentManager.fragments) {
            action(fragment)
            forEachFragment(fragment.childFragmentManager, action)
        }
    }
}
