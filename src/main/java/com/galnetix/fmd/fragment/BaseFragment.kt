/*
 * Base class for the app's fragments, holding state and helpers they share. It keeps the attached
 * context in mContext and keeps the instance through activity recreation. It records when the view
 * exists and offers the database root, a progress HUD and a photo preview launcher.
 */
package com.galnetix.fmd.fragment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.PhotoPreviewActivity
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD

open class BaseFragment : Fragment() {
    var mContext: Context? = null
        protected set
    /**
     * Becomes true in onViewCreated and is never set back to false here.
     */
    protected var isCreatedView = false
        set(value) {field = value}

    /**
     * Each read calls FirebaseDatabase.getInstance() again and returns the root reference of the
     * default database.
     */
    protected val mDatabaseRef: DatabaseReference
        get() = FirebaseDatabase.getInstance().reference
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment object outlives activity recreation, so onAttach runs again and replaces
        // mContext with the new context.
        retainInstance = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        isCreatedView = true
    }

    open fun getTitle(): String = getString(R.string.app_name)

    // Support library 28's Fragment lacks these two; they fail the same way as the later ones.
    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    fun requireArguments(): Bundle = arguments ?: throw IllegalStateException("Fragment $this has no arguments")

    protected fun showProgressHUD(context: Context?, message: String? = null): KProgressHUD
            = Global.showProgressHUD(context, message)

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // mContext is the context previewPhotos uses to build its Intent.
        this.mContext = context
    }

    internal fun previewPhotos(images: ArrayList<String>){
        // An empty list returns without opening the preview screen.
        if(images.size <=0) return

        val intent = Intent(mContext, PhotoPreviewActivity::class.java)
        intent.putStringArrayListExtra("photos", images)

        startActivity(intent)
    }
}
