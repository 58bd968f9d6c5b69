package com.galnetix.fmd

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.support.v7.widget.RecyclerView
import android.view.View
import com.galnetix.fmd.activity.DumpeeMainActivity
import com.galnetix.fmd.models.AvailableModel
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.LatLng
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.FStorageManager
import com.galnetix.fmd.utils.UserType
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.firebase.auth.FirebaseAuth
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Owners' listings made through the calls the owner's create screen makes, and a dumpee opening the app at a place. */
object Listings {
    /** Signs the owner in, adds an enabled listing with uploaded photos, signs back to whoever was in; returns the listing's key. */
    fun add(owner: String, address: String, lat: Double, lng: Double, size: Float = 6f,
            types: Map<String, Boolean> = mapOf("Household" to true, "Yard" to false),
            dates: AvailableModel = AvailableModel("Jan 1, 2020", "Dec 31, 2040"),
            times: AvailableModel = AvailableModel("09:00 AM", "05:00 PM"), photos: Int = 0): String {
        val auth = FirebaseAuth.getInstance()
        val previous = auth.currentUser?.email
        auth.signInWithEmailAndPassword(owner, "secret1")
        AppDriver.idle()
        val dumpster = Dumpster(auth.currentUser!!.uid, address, "Austin", "TX", "78701", LatLng(lat, lng), 10f, size,
                HashMap(types), dates, times, true, true, listOf(), 1L, 1L, false, null, 40f)
        var key = ""
        FDatabaseManager.getInstance().addDumpster(dumpster) { _, k -> key = k!! }
        AppDriver.idle()
        for (i in 0 until photos) {
            val file = File.createTempFile("photo$i", ".png")
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, file.outputStream())
            FStorageManager.getInstance().uploadDumpsterImage(file.path, key, "p$i") { _, url, _ ->
                FDatabaseManager.getInstance().addImageUrl(key, "p$i", url!!, i)
            }
            AppDriver.idle()
        }
        FDatabaseManager.getInstance().dumpsterEnable(true, key, null)
        AppDriver.idle()
        auth.signOut()
        if (previous != null) auth.signInWithEmailAndPassword(previous, "secret1")
        AppDriver.idle()
        return key
    }

    /** Grants coarse location at the given point (or denies it when null) and opens the app as the dumpee. */
    fun openAt(email: String, lat: Double?, lng: Double = 0.0): DumpeeMainActivity {
        val app = RuntimeEnvironment.getApplication()
        AppManager.getInstance().currentLocation = null
        if (lat != null) placeDevice(lat, lng) else shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = Accounts.openAppAs(email, UserType.DUMPEE) as DumpeeMainActivity
        AppDriver.idle()
        return activity
    }

    /** Grants coarse location and puts the device at the given point. */
    fun placeDevice(lat: Double, lng: Double) {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = 1 })
    }

    /** Lets time pass and draws frames, so animations such as the drawers' slides run to their end. */
    fun settle(activity: Activity) {
        val canvas = Canvas(Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888))
        repeat(20) {
            AppDriver.idle(50)
            activity.window.decorView.draw(canvas)
        }
        AppDriver.idle()
    }

    /** The owner edits the listing's available space, as the owner's edit screen saves it. */
    fun setSpace(key: String, size: Float) {
        var changed: Dumpster? = null
        FDatabaseManager.getInstance().getDumpsterInformation(key) { it, _ -> changed = it }
        AppDriver.idle()
        changed!!.key = key
        changed!!.availableSize = size
        FDatabaseManager.getInstance().updateDumpster(changed!!) { _, _ -> }
        AppDriver.idle()
    }

    /** A rent of the listing, written as the dumpee's rent screen writes it. */
    fun rent(key: String, owner: String, dumpee: String, size: Float, daysAgo: Int = 0): Rent {
        val rent = Rent(key, owner, dumpee, size, hashMapOf("Household" to true), 40f)
        rent.rentDate -= daysAgo * 24 * 3600 * 1000L
        FDatabaseManager.getInstance().createRent(rent) { _, _ -> }
        AppDriver.idle()
        return rent
    }

    /** The rent as the app reads it back. */
    fun readRent(key: String): Rent {
        var rent: Rent? = null
        FDatabaseManager.getInstance().getRentInformation(key) { r, _ -> rent = r }
        AppDriver.idle()
        return rent!!
    }

    /** The rows of the home list. */
    fun home(activity: DumpeeMainActivity) = rows(activity.activeFragment!!.view!!.findViewById(R.id.recyclerView))

    /** The home screen's map. */
    fun map(activity: DumpeeMainActivity): GoogleMap {
        var map: GoogleMap? = null
        (activity.activeFragment!!.childFragmentManager.findFragmentById(R.id.mapView) as SupportMapFragment).getMapAsync { map = it }
        return map!!
    }

    /** The visible rows of the list, laid out, each as its texts. */
    fun rows(list: RecyclerView): List<List<String>> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, 5000)
        return (0 until list.childCount).map { AppDriver.texts(list.getChildAt(it)) }
    }
}
