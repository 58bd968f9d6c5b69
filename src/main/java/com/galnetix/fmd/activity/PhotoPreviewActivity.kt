/*
 * Shows a swipeable full-screen gallery of the image paths passed in the "photos" string-list
 * extra, each on its own zoomable PhotoView page. If the extra is missing, the pager gets no
 * adapter and shows nothing. The action bar's up arrow closes the activity.
 */
package com.galnetix.fmd.activity

import android.content.Context
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import com.github.chrisbanes.photoview.PhotoView
import com.galnetix.fmd.R
import com.galnetix.fmd.utils.Global

class PhotoPreviewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_photo_preview)

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        val pager = findViewById<ViewPager>(R.id.view_pager)
        val imagePaths = intent.getStringArrayListExtra("photos")
        if (imagePaths != null) {
            val adapter = SamplePagerAdapter(this, imagePaths.toList())
            pager.adapter = adapter
        }
    }

    /**
     * Each page's view is its own key: instantiateItem adds a new PhotoView to the pager and
     * returns it, isViewFromObject compares by identity, and destroyItem removes that same view.
     */
    class SamplePagerAdapter(private val mContext: Context, private val photos: List<String>) : PagerAdapter() {

        override fun getCount(): Int {
            return photos.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): View {
            // The view is built with the pager's context, while Global.showPicture gets the
            // context passed to the adapter.
            val photoView = PhotoView(container.context)
            val photo = photos[position]
            Global.showPicture(mContext, photoView, photo)
            // Now just add PhotoView to ViewPager and return it
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)

            return photoView
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }
}
