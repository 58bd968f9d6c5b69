/*
 * Shows a list of image strings as photo cells in a RecyclerView, loading each one through Glide.
 * Tapping a cell passes its position and string to an optional handler.
 */
package com.galnetix.fmd.adapter.dumpee

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galnetix.fmd.R
import com.galnetix.fmd.custom.inflate

class DumpsterDetailPhotosAdapter(private val photos: List<String>) : RecyclerView.Adapter<DumpsterDetailPhotosAdapter.ViewHolder>() {

    /**
     * This is read only when a row is bound, so rows bound before it is set get no click listener
     * until they are bound again.
     */
    var itemSelectHandler: ((Int, String) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DumpsterDetailPhotosAdapter.ViewHolder {
        return DumpsterDetailPhotosAdapter.ViewHolder(parent.inflate(R.layout.cell_photo, false))
    }


    override fun getItemCount(): Int {
        return photos.size
    }

    /**
     * The chained option calls change the same RequestOptions object in place, so their return
     * values can be ignored.
     */
    @SuppressLint("CheckResult")
    override fun onBindViewHolder(holder: DumpsterDetailPhotosAdapter.ViewHolder, position: Int) {

        val options = RequestOptions()
        options.centerCrop().placeholder(R.mipmap.icon_avatar_placeholder).error(R.mipmap.broken_image_black_48dp)

        // thumbnail(0.2f) first shows a copy at 20% of the target size while the full image loads.
        Glide.with(holder.imageView).load(photos[position]).apply(options).thumbnail(0.2f).into(holder.imageView)

        if (itemSelectHandler != null) {
            holder.itemView.setOnClickListener {
                // The position is the one captured when the row was bound.
                itemSelectHandler!!.invoke(position, photos[position])
            }
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var imageView: ImageView = itemView.findViewById(R.id.imageView)
    }

}
