/*
 * Shows one dumpster's details (owner avatar and name, photos, reviews, hidden contact info,
 * distance, size, type and price) and lets a dumpee start a rent or open all reviews. newInstance
 * serializes the dumpster into the arguments, and onCreate reads it back, so every later method
 * assumes it is set. onViewCreated sets up both lists, renders the data, requests reviews, then
 * loads the rents one at a time behind a progress HUD. While the fragment is resumed, an observer
 * keyed on the dumpster's key merges remote changes and re-renders. onPause removes that observer.
 */
package com.galnetix.fmd.fragment.dumpee

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.activity.DumpeeMainActivity
import com.galnetix.fmd.adapter.dumpee.DumpsterDetailPhotosAdapter
import com.galnetix.fmd.adapter.dumpee.DumpsterDetailReviewsAdapter
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.models.Review
import com.galnetix.fmd.utils.FDatabaseManager
import com.galnetix.fmd.utils.Global
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Locale

class DumpsterDetailFragment : DumpeeBaseFragment() {
    override fun getTitle(): String {
        return getString(R.string.dumpster_information)
    }

    /**
     * Only assigned when arguments exist. Reading it before onCreate assigns it throws.
     */
    private lateinit var dumpster: Dumpster
    /**
     * The reviews adapter holds this same list, and the all-reviews screen receives it.
     */
    internal val reviews: MutableList<Review> = mutableListOf()

    // Loads the rents one after another, then calls complete
    private fun checkRentRequest(rentIds: List<String>,
                                 index: Int = 0,
                                 complete: () -> Unit) {
        // Recursion ends when index reaches the size. For an empty id list, complete runs at once
        // with no database call.
        if (index < rentIds.size) {
            // The callback keeps only a weak reference. If the fragment is gone when a reply
            // arrives, the chain stops and complete is never called.
            val weakSelf = WeakReference(this)

            FDatabaseManager.getInstance().getRentInformation(rentIds[index]) { rent, errorMsg ->
                if (rent != null) weakSelf.get()?.rents?.add(rent)

                // The next request starts only after this reply. For ids [a, b] the order is a, b,
                // then complete. A null rent is skipped, but the chain still advances.
                weakSelf.get()?.checkRentRequest(rentIds, index + 1, complete)
            }

        } else {
            complete()
        }
    }

    /**
     * Because failed lookups add nothing, its size can be smaller than the number of rent ids.
     */
    private var rents: MutableList<Rent> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The cast throws if the stored value is not a Dumpster.
            dumpster = it.getSerializable(ARG_PARAM1) as Dumpster
        }

        // Without this, the options-menu callbacks below are not invoked.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_dumpster_detail, container, false)
    }

    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(true, getTitle())

        val weakSelf = WeakReference(this)
        // Only updates whose key matches are merged in place with updateWith. After a merge, the
        // whole view is rebuilt with fresh adapters.
        FDatabaseManager.getInstance().observeDumpsterChange(dumpster.key) {
            if (this.dumpster.key == it.key) {
                weakSelf.get()?.dumpster?.updateWith(it)
                weakSelf.get()?.showDumpsterInformation()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        Log.d("onPause", "onPause")
        // Paired with the registration in onResume, so each resume adds the observer once and each
        // pause removes it.
        FDatabaseManager.getInstance().removeObserveDumpsterChange(dumpster.key)
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater?.inflate(R.menu.dumpster_detail_share_report, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.share -> shareDumpster()

            R.id.reportDumpster -> reportDumpster()
        }
        // Every item is reported as handled, including ids not matched above.
        return true
    }

    private fun shareDumpster() {

    }

    private fun reportDumpster() {

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initLayouts()
        // Renders with the reviews list as it is now, which may still be empty.
        showDumpsterInformation()

        getReviews()

        val hud = showProgressHUD(context, "Checking...")
        // The HUD goes to the completion closure, which runs once every rent id has been tried.
        checkRentRequest(dumpster.rentIds(), complete = DumpsterDetailFragmentOnViewCreatedClosure(hud))
    }

    private fun initLayouts() {
        val layoutPhotos = LinearLayoutManager(
            mContext,
            LinearLayout.HORIZONTAL,
            false
        )
        // Relies on the view existing. This is only called from onViewCreated.
        view!!.findViewById<RecyclerView>(R.id.recyclerViewPhotos).layoutManager =
            layoutPhotos

        val layoutReviews = LinearLayoutManager(
            mContext,
            LinearLayout.VERTICAL,
            false
        )
        view!!.findViewById<RecyclerView>(R.id.recyclerViewReviews).layoutManager =
            layoutReviews
    }

    private fun showDumpsterInformation() {
        // Null images become an empty list, so the adapter always receives a list.
        val images = dumpster.images?.map { it.url } ?: listOf()
        val photosAdapter = DumpsterDetailPhotosAdapter(images)
        // A tap on any photo opens a preview of all image urls. Nothing opens when there are none.
        photosAdapter.itemSelectHandler = { _, _ ->
            val images = dumpster.images?.map { it.url }
            if (images != null && images.size > 0) {
                previewPhotos(ArrayList(images))
            }
        }

        val recyclerViewPhotos =
            view!!.findViewById<RecyclerView>(R.id.recyclerViewPhotos)
        recyclerViewPhotos.adapter = photosAdapter

        val reviewsAdapter = DumpsterDetailReviewsAdapter(dumpster, reviews)
        val recyclerViewReviews =
            view!!.findViewById<RecyclerView>(R.id.recyclerViewReviews)
        recyclerViewReviews.adapter = reviewsAdapter
        // The button has no effect while reviews is empty.
        reviewsAdapter.viewAllButtonHandler = {
            if (this.reviews.size > 0) {
                showAllReviews()
            }
        }

        Picasso.get().load(dumpster.user.profilePhoto)
            .placeholder(R.mipmap.icon_avatar_placeholder)
            .into(view!!.findViewById<CircleImageView>(R.id.imageViewAvatar))

        view!!.findViewById<TextView>(R.id.txtDumpsterName).text =
            dumpster.user.fullName()
        val distance = dumpster.distanceFromCurrentLocation()

        // The email and phone fields both show the same hidden-contact text. The real values are
        // not read here.
        view!!.findViewById<TextView>(R.id.txtEmail).text = formatContact()
        view!!.findViewById<TextView>(R.id.txtPhone).text = formatContact()
        // Only the exact string "-" becomes the location-hidden text. Any other value, e.g. "2.3
        // mi", is shown as is.
        view!!.findViewById<TextView>(R.id.txtAddress).text = formatDistance(distance)

        // The price is rounded to two decimals, e.g. 12.5 shows as "$12.50".
        val strPrice = String.format("Price Per Sq Yard: \$%.2f", dumpster.priceForDumpee())
        view!!.findViewById<TextView>(R.id.txtSizeType).text =
            String.format("Avail. Space: %s\nType: %s\n%s",
                dumpster.sizeString() ?: "", dumpster.typeString() ?: "", strPrice)

        view!!.findViewById<Button>(R.id.buttonRent).setOnClickListener { rentDumpster() }
    }

    private fun formatContact(): String {
        val context = view!!.findViewById<TextView>(R.id.txtEmail).context
        return context.getString(R.string.contact_info_hidden)
    }

    private fun isHideInformation(distance: String) = (distance == "-")

    private fun formatDistance(distance: String): String {
        return if (isHideInformation(distance))
            mContext!!.getText(R.string.location_hidden).toString() else distance
    }

    private fun getReviews() {
        val weakSelf = WeakReference(this)
        FDatabaseManager.getInstance().getAllReviews(dumpster, DumpsterDetailFragmentGetReviewsClosure(weakSelf))
    }

    private fun rentDumpster() {
        // Renting moves to the photo step only while space remains. A size of zero or less shows a
        // warning dialog instead.
        if (dumpster.availableSize > 0) {
            val dumpeeActivity = mContext as DumpeeMainActivity
            dumpeeActivity.gotoTakeDumpPicture(dumpster)
        } else
            Global.showSimpleDialog(
                mContext!!,
                R.string.warning,
                R.string.no_available_space,
                R.string.ok
            )
    }

    private fun openMap() {
        val lat = dumpster.location?.lat ?: 0.00
        val lon = dumpster.location?.lng ?: 0.00

        val uri = String.format(
            Locale.ENGLISH,
            "geo:%s,%s?q=%s,%s (%s)",
            lat,
            lon,
            lat,
            lon,
            dumpster.fullAddress()
        )
        val link = uri.replace("&", "%26")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
        mContext?.startActivity(intent)
    }

    private fun showAllReviews() {
        // Uses activity, not mContext. The cast throws if the host is not a DumpeeMainActivity.
        val dumpeeActivity = activity as DumpeeMainActivity
        dumpeeActivity.gotoReviewsAll(reviews, dumpster)
    }

    companion object {
        /**
         * The same bundle key is used to write in newInstance and to read in onCreate.
         */
        private const val ARG_PARAM1 = "dumpster"

        @JvmStatic
        fun newInstance(dumpster: Dumpster) =
            DumpsterDetailFragment().apply {
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM1, dumpster)
                }
            }
    }
}
