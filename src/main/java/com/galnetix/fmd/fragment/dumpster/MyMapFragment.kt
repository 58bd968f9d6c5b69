/*
 * Shows dumpsters as markers on a Google map and renders an info window for each one. onMapReady
 * stores the map, sets isMapReady, registers a MarkerManager as the map's marker-click listener,
 * installs the info-window adapter and then fires onMapReadyHandler. Until then, the add, update,
 * remove and zoom methods return early. The mDumpsters list feeds the adapter's lookups, and
 * networkMarkerManager holds the drawn markers; both are matched by dumpster key. The adapter
 * finds a dumpster through the marker's snippet, and the info-window click handler passes that
 * snippet out.
 */
package com.galnetix.fmd.fragment.dumpster

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.custom.custommaker.CustomMarker
import com.galnetix.fmd.custom.custommaker.MarkerManager
import com.galnetix.fmd.custom.custommaker.NetworkMarker
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.squareup.picasso.Picasso
import me.zhanghai.android.materialratingbar.MaterialRatingBar

class MyMapFragment : SupportMapFragment(), OnMapReadyCallback {

    /**
     * This flag guards every use of mMap and networkMarkerManager. Both are lateinit and only
     * assigned in onMapReady, so reading them earlier would throw
     * UninitializedPropertyAccessException.
     */
    private var isMapReady = false

    //region Parameters

    private var mContext: Context? = null

    //endregion

    //region Lifecycle

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // The context is later cast to BaseActivity for permission calls and handed to each
        // NetworkMarker.
        mContext = context
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        // The cast to a non-null GoogleMap throws if the callback delivers null.
        mMap = googleMap as GoogleMap
        isMapReady = true

        showMyLocation()

        networkMarkerManager = MarkerManager(mMap)
        networkMarkerManager.setOnMarkerClickListener(DisableClick(this))
        mMap.setOnMarkerClickListener(networkMarkerManager)

        // The adapter receives a reference to the live mDumpsters list, so dumpsters added after
        // this point can still be found by its render method.
        mMap.setInfoWindowAdapter(DumpsterInfoWindowAdapter(mDumpsters))
        mMap.setOnInfoWindowClickListener {
            onMarkerInfoWindowClickHandler?.invoke(it.snippet)
        }
        // This runs last, when isMapReady is already true, so a handler that calls addDumpster is
        // not dropped.
        onMapReadyHandler?.invoke()
    }

    @SuppressLint("MissingPermission")
    private fun showMyLocation() {
        // Only an explicit true enables the location layer. A host that is not a BaseActivity
        // yields null, and the safe call in the else branch then does nothing.
        if ((mContext as? BaseActivity)?.checkLocationPermissions() == true) {
            mMap.isMyLocationEnabled = true
        } else
            (mContext as? BaseActivity)?.requestLocationPermissions()
    }

    override fun onDestroyView() {
        System.gc()
        super.onDestroyView()
    }


    companion object {
        private val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    }
    //endregion

    //region Requesting permission

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
            // Only a result with this request code whose first grant entry is granted retries
            // showMyLocation; an empty grantResults array is ignored.
            if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMyLocation()
                }
            }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    //endregion

    //region Dumpsters

    var isPhotoMode = true
    private lateinit var mMap: GoogleMap
    var onMarkerInfoWindowClickHandler: ((String) -> Unit)? = null
    var onMapReadyHandler: (() -> Unit)? = null

    /**
     * This list is the adapter's data source. Its entries are matched by key, not by identity.
     */
    private var mDumpsters = mutableListOf<Dumpster>()
    private var mRents = mutableListOf<Rent>()

    // Network markers
    private lateinit var networkMarkerManager: MarkerManager<NetworkMarker>

    // Consumes every marker click so the map does not react to it
    private class DisableClick<T : CustomMarker>(val caller: MyMapFragment) :
        MarkerManager.OnMarkerClickListener<T> {
        override fun onMarkerClick(marker: T?): Boolean {
            return true
        }
    }

    fun addDumpster(dumpster: Dumpster) {
        // Calls made before onMapReady are dropped, not queued, so callers should wait for
        // onMapReadyHandler before adding.
        if (!isMapReady) return
        mDumpsters.add(dumpster)
        val context = mContext
        val location = dumpster.location
        if (context != null && location != null) {
            // A dumpster with no location, or one added while the context is null, stays in
            // mDumpsters but gets no marker.
            val marker =  NetworkMarker(
                context,
                dumpster,
                isPhotoMode,
                location.toAndroidGmsMapsLatLng())

            // Generics are erased, so this cast is not checked at runtime. It lets the marker hold
            // its manager under the CustomMarker type.
            @Suppress("UNCHECKED_CAST")
            marker.markerManager = networkMarkerManager as MarkerManager<CustomMarker>
            networkMarkerManager.addMarker(marker)
        }
    }

    fun updateDumpster(dumpster: Dumpster) {
        if (!isMapReady) return
        // Only the first entry with a matching key is changed, in place, through updateWith.
        for (item in mDumpsters) {
            if (item.key == dumpster.key) {
                item.updateWith(dumpster)
                break
            }
        }

        // If the context is null or the new data has no location, the list entry is still updated
        // but the marker keeps its old Dumpster.
        if (mContext == null) return
        if (dumpster.location == null) return
        for (marker in networkMarkerManager.markers) {
            if (marker.mDumpster.key == dumpster.key) {
                // The marker receives the passed object itself rather than the updated list entry.
                marker.mDumpster = dumpster
                break
            }
        }
    }

    fun removeDumpster(dumpster: Dumpster) {
        if (!isMapReady) return
        for (item in mDumpsters) {
            if (item.key == dumpster.key) {
                // The break right after the removal keeps the loop from advancing an iterator over
                // a list that has just changed, which would throw ConcurrentModificationException.
                mDumpsters.remove(item)
                break
            }
        }

        if (mContext == null) return
        if (dumpster.location == null) return
        for (marker in networkMarkerManager.markers) {
            if (marker.mDumpster.key == dumpster.key) {
                networkMarkerManager.removeMarker(marker)
                break
            }
        }
    }

    fun refresh(dumpsters: List<Dumpster>) {
        // The list is cleared even before the map is ready. Every following addDumpster call then
        // returns early, so a refresh made too soon leaves the list empty.
        mDumpsters.clear()
        // Iterating a toList copy keeps removeMarker from changing the collection while the loop
        // walks it.
        if (isMapReady) networkMarkerManager.markers.toList().forEach { networkMarkerManager.removeMarker(it) }
        // The map call is used only for its side effect. Each dumpster is appended to mDumpsters
        // again by addDumpster.
        dumpsters.map {
            addDumpster(it)
        }
    }

    fun zoomToAllMarkers() {
        if (!isMapReady) return
        if (networkMarkerManager.markers.isEmpty()) return
        val builder = LatLngBounds.Builder()
        for (item in networkMarkerManager.markers) {
            // Markers whose underlying map marker is null add nothing to the bounds.
            item.marker?.let { builder.include(it.position) }
        }
        val bounds = builder.build()
        // The camera moves only once the map reports it has loaded; 150 is the padding in pixels
        // around the bounds. The map keeps one load callback, so a later zoom request replaces
        // this one.
        mMap.setOnMapLoadedCallback {
            this.mMap.animateCamera(
                CameraUpdateFactory.newLatLngBounds(bounds, 150)
            )
        }
    }


    @SuppressLint("InflateParams")
    inner class DumpsterInfoWindowAdapter(dumpsters: List<Dumpster>) :
        GoogleMap.InfoWindowAdapter {
        /**
         * This view is inflated once in init and reused for every info window. Its layout follows
         * isPhotoMode as it was when the adapter was built.
         */
        private val _contentView: View

        private var dumpsters = listOf<Dumpster>()

        init {
            this.dumpsters = dumpsters
            _contentView = this.contentView
        }

        /**
         * Each read of this getter inflates a new view; it is read only in init.
         */
        private val contentView: View
            get() {
                @SuppressLint("InflateParams")
                val view = ViewGroup.inflate(
                    this@MyMapFragment.context,
                    when {
                        isPhotoMode -> R.layout.view_map_info_my_dumpster
                        else -> R.layout.view_map_info_dumpsters
                    },
                    null
                )
                return view
            }

        override fun getInfoWindow(marker: Marker): View? {
            // Returning null here makes the map draw its default frame and ask getInfoContents for
            // the inner view.
            return null
        }

        override fun getInfoContents(marker: Marker): View? {
            // When render finds no match, null is returned and the map shows its default contents.
            return if (render(marker, _contentView)) _contentView else null
        }

        private fun render(marker: Marker, view: View): Boolean {
            // This returns true only when the snippet is non-null and some dumpster's key equals
            // it. For example, a snippet "abc" with no dumpster keyed "abc" reaches the inner
            // return false, and a null snippet reaches the elvis.
            marker.snippet?.let {
                dumpsters.firstOrNull { item ->
                    item.key == marker.snippet
                }?.let {
                    // The binder must match the inflated layout, because the two layouts use
                    // different view ids, such as txtAddress and txtDumpsterName.
                    if (isPhotoMode) {
                        val contentView =
                            MyDumpsterContentView(view)
                        contentView.setDumpster(it, isPhotoMode)
                    } else {
                        val contentView =
                            DumpsterContentView(view)
                        contentView.setDumpster(it, isPhotoMode)
                    }
                    return true
                }
                return false
            } ?: return false
        }
    }

    /**
     * Holds the four views both layouts share. Its setDumpster does nothing, and the subclasses
     * fill the views.
     */
    private open class BaseContentView {
        internal lateinit var imageViewPhoto: ImageView
        internal lateinit var txtTitle: TextView
        internal lateinit var rateBar: MaterialRatingBar
        internal lateinit var txtRateScore: TextView

        open fun setDumpster(dumpster: Dumpster, isPhotoMode: Boolean) {

        }
    }

    private class MyDumpsterContentView : BaseContentView {
        constructor(view: View) : super() {
            imageViewPhoto = view.findViewById(com.fmd.R.id.imageViewPhoto)
            txtTitle = view.findViewById(com.fmd.R.id.txtAddress)
            rateBar = view.findViewById(com.fmd.R.id.rateBar)
            txtRateScore = view.findViewById(com.fmd.R.id.txtRate)
            txtContent = view.findViewById(R.id.txtContent)
        }

        /**
         * This property has no initializer. The secondary constructor must assign it, which Kotlin
         * allows because the class has no primary constructor.
         */
        internal var txtContent: TextView

        override fun setDumpster(dumpster: Dumpster, isPhotoMode: Boolean) {
            super.setDumpster(dumpster, isPhotoMode)
            // Only the first image URL is loaded.
            Picasso.get().load(dumpster.images?.firstOrNull()?.url).into(imageViewPhoto)
            txtTitle.text = dumpster.fullAddress()
            if (dumpster.rate?.rate != null) {
                // The score is formatted with the default locale, so 4.256 shows as "4.26", or
                // "4,26" in comma locales. A null rate shows "No review" and zero stars.
                txtRateScore.text = String.format("%.2f", dumpster.rate?.rate)
                rateBar.rating = dumpster.rate?.rate ?: 0f
            } else {
                txtRateScore.text = "No review"
                rateBar.rating = 0f
            }

            // This produces four lines: size, type, date range and time range. A missing part
            // becomes an empty string, so an absent date range renders as " - ".
            txtContent.text = String.format(
                "Size: %s\nType: %s\n%s - %s\n%s - %s",
                dumpster.sizeString() ?: "",
                dumpster.typeString() ?: "",
                dumpster.availableDate?.from ?: "",
                dumpster.availableDate?.to ?: "",
                dumpster.availableTime?.from ?: "",
                dumpster.availableTime?.to ?: ""
            )
        }
    }

    private class DumpsterContentView : BaseContentView {
        constructor(view: View) : super() {
            imageViewPhoto = view.findViewById(com.fmd.R.id.imageViewPhoto)
            txtTitle = view.findViewById(com.fmd.R.id.txtDumpsterName)
            rateBar = view.findViewById(com.fmd.R.id.rateBar)
            txtRateScore = view.findViewById(com.fmd.R.id.txtRate)
            txtEmail = view.findViewById(com.fmd.R.id.txtEmail)
            txtAddress = view.findViewById(com.fmd.R.id.txtAddress)
            txtTypeSize = view.findViewById(com.fmd.R.id.txtSizeType)

        }

        var txtEmail: TextView
        var txtAddress: TextView
        var txtTypeSize: TextView

        override fun setDumpster(dumpster: Dumpster, isPhotoMode: Boolean) {
            super.setDumpster(dumpster, isPhotoMode)
            Picasso.get().load(dumpster.images?.firstOrNull()?.url).into(imageViewPhoto)
            // The title here is the owner's full name, and the address moves to txtAddress.
            txtTitle.text = dumpster.user.fullName()
            if (dumpster.rate?.rate != null) {
                txtRateScore.text = String.format("%.2f", dumpster.rate?.rate)
                rateBar.rating = dumpster.rate?.rate ?: 0f
            } else {
                txtRateScore.text = "No review"
                rateBar.rating = 0f
            }
            txtEmail.text = dumpster.user.email

            txtAddress.text = dumpster.fullAddress()

            // Unlike the photo layout, this one shows only size and type, with no dates or times.
            txtTypeSize.text = String.format(
                "Size: %s\nType: %s",
                dumpster.sizeString() ?: "",
                dumpster.typeString() ?: ""
            )

        }
    }

    //endregion

}
