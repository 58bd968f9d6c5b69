/*
 * A screen for a rent that is in progress: it shows the rent's own photos, the dumpee's profile
 * and a grid of report photos chosen by the user. Setup runs in order: onCreate reads the Rent
 * from the arguments, and onViewCreated then wires the report grid and buttons and fills the
 * read-only rent grid. It then starts an async lookup of the dumpee, whose callback fills the
 * profile views. Photos picked in the image picker come back through onActivityResult into
 * selectedImages, which drives the report grid. uploadImages then sends them one at a time before
 * leaving the screen.
 */
package com.galnetix.fmd.fragment.dumpster

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.esafirm.imagepicker.features.ImagePicker
import com.esafirm.imagepicker.model.Image
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.adapter.dumpster.DumpsterImagesAdapter
import com.galnetix.fmd.custom.ExpandableHeightGridView
import com.galnetix.fmd.custom.isHttpURL
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.FStorageManager
import com.galnetix.fmd.utils.Global
import com.kaopiz.kprogresshud.KProgressHUD
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Date
import me.zhanghai.android.materialratingbar.MaterialRatingBar

/**
 * A simple [Fragment] subclass.
 */
class WorkingDetailFragment : DumpsterBaseFragment() {

    /**
     * Passed to the cancel and report database calls. It must be assigned before either button
     * action runs, or the lateinit access throws.
     */
    internal lateinit var dumpster: Dumpster
    /**
     * Set in onCreate from the arguments. If no arguments were given it stays unset, and
     * onViewCreated throws UninitializedPropertyAccessException.
     */
    internal lateinit var rent: Rent

    /**
     * Filled by the dumpee lookup callback and stays null if the lookup returns no user.
     */
    internal var dumpee: CustomUser? = null

    /**
     * Holds the report photos; the report grid gets a path list mapped from it, so list indexes
     * match adapter positions.
     */
    internal var selectedImages: MutableList<Image> = mutableListOf()
    internal lateinit var reportImagesAdapter: DumpsterImagesAdapter
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments come from newInstance, which stores the Rent under ARG_PARAM1.
        arguments?.let {
            rent = it.getSerializable(ARG_PARAM1) as Rent
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_working_detail, container, false)
    }

    /**
     * Runs on every resume, so the toolbar back button and title are restored after returning from
     * another screen or the picker.
     */
    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(true, getString(R.string.working_dumpster))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both calls look views up through requireView, so they must run here, after onCreateView
        // has returned the layout.
        initComponents()
        showOriginalDumpsterInfo()
    }

    private fun initComponents() {
        // Starts empty and is filled by onActivityResult after the picker returns.
        reportImagesAdapter = DumpsterImagesAdapter(mContext!!, emptyList())
        reportImagesAdapter.setClickListener(object : DumpsterImagesAdapter.DumpsterImagesListener {
            override fun onSelectItem(position: Int, imageUrl: String?) {
                // Positions inside the picked photos preview every photo. A position at or past
                // their count (for example 2 with two photos) opens the picker.
                if (position < selectedImages.size) {
                    previewPhotos(ArrayList(selectedImages.map { it -> it.path }))
                } else {
                    openImagePicker()
                }
            }

            override fun onRemove(position: Int) {
                // Removes from the backing list first, then pushes the whole new path list so
                // adapter positions stay aligned with selectedImages.
                selectedImages.removeAt(position)
                reportImagesAdapter.replaceImagesWith(selectedImages.map { it -> it.path })
            }
        })
        requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewReportImages).adapter = reportImagesAdapter
        requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewReportImages).setExpanded(true)

        requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener {
            cancelRent()
        }

        requireView().findViewById<Button>(R.id.buttonComplete).setOnClickListener {
            reportRent()
        }

        // Both actions start disabled and dimmed to half opacity.
        requireView().findViewById<Button>(R.id.buttonCancel).isEnabled = false
        requireView().findViewById<Button>(R.id.buttonCancel).alpha = 0.5f

        requireView().findViewById<Button>(R.id.buttonComplete).isEnabled = false
        requireView().findViewById<Button>(R.id.buttonComplete).alpha = 0.5f

        requireView().findViewById<TextView>(R.id.txtWaitingReview).visibility = View.GONE
    }

    private fun showOriginalDumpsterInfo() {
        // A rent with null rentImages gives an empty grid.
        val adapter = DumpsterImagesAdapter(
            mContext!!, rent.rentImages?.map { it -> it.url } ?: emptyList())
        adapter.setClickListener(object : DumpsterImagesAdapter.DumpsterImagesListener {
            override fun onSelectItem(position: Int, imageUrl: String?) {
                // The non-null assertion would throw on null rentImages, but then the grid has no
                // items to click.
                previewPhotos(ArrayList(rent.rentImages?.map { it -> it.url }!!))
            }
            override fun onRemove(position: Int) { }
        })
        // Turns off edit mode because the rent's own photos are display-only.
        adapter.setEditMode(false)
        requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewRentImages)
            .setExpanded(true)
        requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewRentImages).adapter =
            adapter

        getRentDumpeeUserInformation(rent.dumpeeId)
    }

    @SuppressLint("CheckResult")
    private fun getRentDumpeeUserInformation(userId: String) {
        // The callback holds the fragment only weakly, so a slow lookup does not keep a closed
        // screen alive.
        val weakRef = WeakReference(this)
        FDatabaseManager.getInstance().getUserInformation(userId) { dumpee ->
            if (weakRef.get()?.view == null) return@getUserInformation
            // The label changes even when no user comes back.
            requireView().findViewById<TextView>(R.id.txtLoadingUserInfo).setText(R.string.dumpee)
            if (dumpee != null) {
                weakRef.get()?.dumpee = dumpee
                weakRef.get()?.requireView()?.findViewById<ConstraintLayout>(R.id.viewDumpeeInfo)
                    ?.visibility = View.VISIBLE

                val options = RequestOptions()
                options.centerCrop()
                    .placeholder(R.mipmap.icon_avatar_placeholder)
                    .error(R.mipmap.broken_image_black_48dp)
                Glide.with(this@WorkingDetailFragment).load(dumpee.profilePhoto)
                    .apply(options).thumbnail(0.2f).into(requireView().findViewById<CircleImageView>(R.id.imageViewUserPhoto))
                weakRef.get()?.requireView()?.findViewById<TextView>(R.id.txtDumpeeName)?.text = dumpee.fullName()
                weakRef.get()?.requireView()?.findViewById<TextView>(R.id.txtDumpeeEmail)?.text = dumpee.email
                weakRef.get()?.requireView()?.findViewById<TextView>(R.id.txtDumpeePhone)?.text = dumpee.formattedPhoneNumber()

                // A missing rating shows as 0. A rate of 4.5 shows as "4.50" in the text and 4.5
                // stars. String.format follows the default locale, so some locales print "4,50".
                val rate = dumpee.dumpeeRate?.rate ?: 0f
                weakRef.get()?.requireView()?.findViewById<TextView>(R.id.txtRate)?.text = String.format("%.2f", rate)
                weakRef.get()?.requireView()?.findViewById<MaterialRatingBar>(R.id.rateBar)?.rating = rate
            }
        }
    }

    private fun cancelRent() {
        Global.showDialog(
            mContext!!,
            R.string.cancel_job,
            R.string.are_you_sure_cancel_this_job,
            R.string.yes,
            R.string.no,
            {
                // cancel rent
                val progress = showProgressHUD(mContext)
                // Same weak-reference pattern as the dumpee lookup; the closure gets the HUD so it
                // can dismiss it.
                val weakRef = WeakReference(this)
                FDatabaseManager.getInstance().cancelRent(dumpster, true, WorkingDetailFragmentCancelRentCompleteClosure(
                    progress, weakRef))
            }
        )
    }

    private fun reportRent() {
        // A report needs at least one photo; with none, only a toast is shown and nothing is sent.
        if (selectedImages.isEmpty()) {
            Toast.makeText(mContext, getString(R.string.select_at_least_one_picture), Toast.LENGTH_LONG).show()
            return
        }
        val progress = showProgressHUD(mContext)
        val weakRef = WeakReference(this)
        FDatabaseManager.getInstance().reportRent(dumpster, WorkingDetailFragmentReportRentClosure(weakRef, progress))
    }

    /**
     * Uploads selectedImages one by one by recursing on index i, starting each upload only after
     * the previous one reports back. With three photos it runs i = 0, 1, 2, then i = 3 reaches the
     * else branch.
     */
    fun uploadImages(dumpsterId: String, userId: String, i: Int, progress: KProgressHUD) {
        if (i < selectedImages.size) {
            // Paths that are already http URLs are skipped, so only local files are uploaded.
            if (selectedImages[i].path.isHttpURL()) {
                uploadImages(
                    dumpsterId,
                    userId,
                    i + 1,
                    progress
                )

                return
            }

            // The current time in milliseconds names the stored file and the database record.
            val imageName = Date().time.toString()

            FStorageManager.getInstance().uploadRentImage(
                selectedImages[i].path,
                dumpsterId,
                userId,
                imageName, WorkingDetailFragmentUploadImagesClosure(this, progress, i),
                { success, path, error ->
                    if (success && path != null) {
                        // i is passed so each record keeps the photo's position in the list.
                        FDatabaseManager.getInstance().addReportImage(dumpsterId, imageName, path, i)
                    } else {
                        Log.d("Upload", error)
                    }

                    // Runs after both success and failure, so one failed photo does not stop the
                    // rest.
                    uploadImages(
                        dumpsterId,
                        userId,
                        i + 1,
                        progress
                    )
                })
        } else {
            // Reached only after every index is handled, so the HUD stays up for the whole run.
            progress.dismiss()
            // Goes back only while the view still exists.
            if (view != null) (mContext as BaseActivity).onBackPressed()
        }
    }

    private fun openImagePicker() {
        // Opens the picker for at most 5 photos with the camera allowed.
        ImagePicker.create(this)
            .toolbarArrowColor(Color.BLACK)
            .limit(5)
            .showCamera(true)
            .origin(ArrayList(selectedImages.filter { !it.path.isHttpURL() }))
            .enableLog(true)
            .toolbarArrowColor(Color.WHITE)
            .theme(R.style.ImagePickerTheme)
            .start()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // Clearing before adding is right because the picker result already includes the
            // preselected photos.
            selectedImages.clear()
            selectedImages.addAll(ImagePicker.getImages(data))
            (requireView().findViewById<ExpandableHeightGridView>(R.id.gridViewReportImages)
                .adapter as DumpsterImagesAdapter).replaceImagesWith(selectedImages.map {
                    it -> it.path
            })
        }
        // Passed on so results the picker does not handle still reach the base class.
        super.onActivityResult(requestCode, resultCode, data)
    }

    companion object {
        // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
        private const val ARG_PARAM1 = "rent"
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment WorkingDetailFragment.
         */
        @JvmStatic
        fun newInstance(rent: Rent) =
            WorkingDetailFragment().apply {
                // The Rent is stored as Serializable and read back in onCreate, so it survives
                // fragment re-creation.
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, rent)
                }
            }
    }
}
