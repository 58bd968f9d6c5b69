/*
 * Supplies an AdapterView with image cells built from a list of image paths, optionally followed
 * by one trailing "add photo" cell. getCount adds that extra cell when isShowAddPhotoCell is set,
 * and getView, getItem and the click handlers treat any position at or beyond the data size as
 * that cell. Taps go to clickListener, and edit mode decides whether each image's remove button
 * appears. The adapter keeps its own copy of the list, which only replaceImagesWith changes.
 */
package com.galnetix.fmd.adapter.dumpster

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import android.widget.ImageView

import com.galnetix.fmd.R
import com.galnetix.fmd.utils.Global

class DumpsterImagesAdapter(private val mContext: Context,
                            dataSource: List<String> = listOf()) : BaseAdapter() {
  var clickListener: DumpsterImagesListener? = null
  @JvmName("setClickListenerFunction") fun setClickListener(listener: DumpsterImagesListener?) { clickListener = listener }
  var isShowAddPhotoCell = false

  private var isEditMode = true

  fun setEditMode(isEditMode: Boolean) {
    this.isEditMode = isEditMode
    notifyDataSetChanged()
  }

  interface DumpsterImagesListener {
    fun onSelectItem(position: Int, imageUrl: String?)
    fun onRemove(position: Int)
  }

  private val mutableDataSource: MutableList<String> = mutableListOf<String>().apply {
    addAll(dataSource)
  }

  override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
    var holder: ViewHolder? = null
    // A recycled view reuses the ViewHolder stored in its tag, so findViewById runs only when a
    // new view is inflated.
    val view = if (convertView == null) {
      LayoutInflater.from(mContext).inflate(R.layout.view_attach_image, parent, false).apply {
        holder = ViewHolder().apply {
          imageView = findViewById(R.id.imageView)
          button = findViewById(com.fmd.R.id.buttonRemove)
        }
        tag = holder
      }
    } else {
      holder = convertView.tag as ViewHolder?
      convertView
    }

    if (position < mutableDataSource.size) {
      showPicture(holder?.imageView, mutableDataSource[position])
    } else {
      holder?.imageView?.setImageResource(R.mipmap.img_add_photo)
    }

    // The listeners are set again on every bind so that they capture the current position; the add
    // cell reports a null url.
    holder?.imageView?.setOnClickListener {
      clickListener?.let {
        val url = when {
          position < mutableDataSource.size -> mutableDataSource[position]
          else -> null
        }
        it.onSelectItem(position, url)
      }
    }

    holder?.button?.setOnClickListener {
      clickListener?.let {
        it.onRemove(position)
      }
    }

    // The remove button stays hidden on the add cell and outside edit mode, and INVISIBLE keeps
    // its space in the layout.
    holder?.button?.visibility = if (isEditMode && position < mutableDataSource.size) View.VISIBLE
                                 else View.INVISIBLE
    holder?.button?.isEnabled = isEditMode

    return view
  }

  override fun getItem(position: Int): String {
    // The add cell's item is the placeholder string "add_photo".
    return if (position < mutableDataSource.size) mutableDataSource[position] else "add_photo"
  }

  override fun getItemId(position: Int): Long = 1L

  override fun getCount(): Int = mutableDataSource.size + when (isShowAddPhotoCell) {
    true -> 1
    else -> 0
  }

  fun replaceImagesWith(images: List<String>) {
    mutableDataSource.clear()
    mutableDataSource.addAll(images)
    notifyDataSetChanged()
  }

  private fun showPicture(imageView: ImageView?, imagePath: String) {
    Global.showPicture(mContext, imageView, imagePath)
  }

  private class ViewHolder {
    var imageView: ImageView? = null
    var button: ImageButton? = null
  }
}
