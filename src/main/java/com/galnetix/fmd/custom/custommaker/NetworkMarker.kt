/*
 * Builds a map marker whose icon is drawn from an inflated pin layout showing a dumpster's first
 * photo. The init block inflates the view, onAdd starts loading the photo asynchronously, and a
 * successful load calls updateView on the marker. The title and snippet carry the address and key
 * for the info window, which selection shows or hides.
 */
package com.galnetix.fmd.custom.custommaker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.galnetix.custommaker.BitmapGenerator
import com.galnetix.fmd.R
import com.galnetix.fmd.models.Dumpster
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference

class NetworkMarker(
    context: Context,
    var mDumpster: Dumpster,
    mPhotoMode: Boolean,
    position: LatLng
) : CustomMarker() {

    private val mPhotoMode: Boolean
    override val position: LatLng
    private val view: View

    /**
     * The bitmap reflects the view's current contents, so it shows the placeholder until the photo
     * has loaded.
     */
    override fun getBitmapDescriptor(): BitmapDescriptor? {
        return BitmapGenerator.fromView(view)
    }

    override fun onAdd() {
        // The callback holds the marker only weakly, so a load that finishes after the marker has
        // been discarded does nothing.
        val selfRef = WeakReference(this)
        if (mDumpster.images != null && mDumpster.images!!.isNotEmpty()) {
            Picasso.get().load(mDumpster.images!![0].url).placeholder(R.mipmap.image_placeholder)
                .into(view.findViewById<CircleImageView>(R.id.imageViewPhoto), object : Callback {
                    override fun onSuccess() {
                        selfRef.get()?.updateView()
                    }

                    override fun onError(e: Exception?) {}
                })
        } else {
            // With a null or empty image list, a fixed broken-image icon is set at once and no
            // load is started.
            view.findViewById<CircleImageView>(R.id.imageViewPhoto)
                .setImageResource(R.mipmap.broken_image_black_48dp)
        }
    }

    override fun onStateChange(selected: Boolean): Boolean {
        if (selected) {
            marker?.showInfoWindow()
        } else {
            marker?.hideInfoWindow()
        }
        return true
    }

    override fun prepareMarker(markerOptions: MarkerOptions) {
        super.prepareMarker(markerOptions)
        markerOptions.title(mDumpster.address)
        markerOptions.snippet(mDumpster.key)
    }

    init {
        // Inflating with a null parent means the root's layout params from the XML are not
        // applied.
        view = LayoutInflater.from(context).inflate(R.layout.view_map_pin, null)
        this.mPhotoMode = mPhotoMode
        this.position = position
    }
}
