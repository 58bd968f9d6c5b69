/*
 * Shows an awarded rent request for a dumpster and lets the owner accept it with a price or
 * decline it. The Rent arrives in the fragment arguments and is read in onCreate. onViewCreated
 * then wires the buttons, fills the rent image grid at once, and starts two asynchronous loads
 * through FDatabaseManager: one for the dumpster, handed to
 * AwardedDetailFragmentGetDumpsterInfoClosure, and one for the dumpee user. processRequest reads
 * both the dumpster and dumpee fields, so a decision can only be sent once those loads have filled
 * them. A successful accept or decline leaves the screen through the activity's back press.
 */
package com.galnetix.fmd.fragment.dumpster

import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galnetix.fmd.R
import com.galnetix.fmd.activity.BaseActivity
import com.galnetix.fmd.adapter.dumpster.DumpsterImagesAdapter
import com.galnetix.fmd.custom.ExpandableHeightGridView
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.galnetix.fmd.utils.FDatabaseManager
import de.hdodenhof.circleimageview.CircleImageView
import java.lang.ref.WeakReference
import java.util.concurrent.atomic.AtomicReference
import me.zhanghai.android.materialratingbar.MaterialRatingBar

class AwardedDetailFragment : DumpsterBaseFragment() {

    /**
     * Null until getUserInformation returns a user, and processRequest returns early while it or
     * its uid is null, so button taps do nothing before the dumpee has loaded.
     */
    internal var dumpee: CustomUser? = null


    private lateinit var imageAdapter: DumpsterImagesAdapter

    /**
     * Read by showDumpsterInfo and processRequest; reading it before it is assigned throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var dumpster: Dumpster

    /**
     * Assigned only in onCreate from the arguments, so the fragment must be created through
     * newInstance or onViewCreated will fail on the unset property.
     */
    private lateinit var rent: Rent

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Uses the same key newInstance writes under.
            rent = it.getSerializable(ARG_PARAM2) as Rent
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_awarded_detail, container, false)
    }

    override fun onResume() {
        super.onResume()
        (mContext as BaseActivity).showBackButton(true, getString(R.string.awarded_dumpster))
    }

    /**
     * showRentImages needs only the rent already held, so it runs synchronously, while the
     * dumpster and dumpee are filled in later by their callbacks.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initComponents()

        getDumpsterInfo()
        getRentDumpeeUserInformation(rent.dumpeeId)
        showRentImages(rent)
    }

    private fun initComponents() {
        view!!.findViewById<Button>(R.id.buttonDecline).setOnClickListener {
            processRequest(false)
        }

        view!!.findViewById<Button>(R.id.buttonAccept).setOnClickListener {
            processRequest(true)
        }
    }

    private fun getDumpsterInfo() {
        val hud = showProgressHUD(mContext, "Loading Dumpster...")

        // The pending request holds the fragment only weakly, so it does not keep a closed screen
        // alive; the progress HUD goes along with it to the closure.
        val weakReference = AtomicReference<WeakReference<AwardedDetailFragment>?>(WeakReference(this))

        FDatabaseManager.getInstance().getDumpsterInformation(rent.dumpsterId, AwardedDetailFragmentGetDumpsterInfoClosure(hud, weakReference))
    }

    /**
     * Public so it can be invoked from outside this class once the dumpster field has been set. A
     * null available date or time puts null text into its field, and null images give an empty
     * grid.
     */
    fun showDumpsterInfo() {
        view!!.findViewById<EditText>(R.id.edtAddress).setText(dumpster.address)
        view!!.findViewById<AutoCompleteTextView>(R.id.edtCity).setText(dumpster.city)
        view!!.findViewById<AutoCompleteTextView>(R.id.edtState).setText(dumpster.state)
        view!!.findViewById<EditText>(R.id.edtZip).setText(dumpster.zip)
        view!!.findViewById<EditText>(R.id.edtDumpsterSize).setText(dumpster.sizeString())
        view!!.findViewById<EditText>(R.id.edtWasteType).setText(dumpster.typeString())

        view!!.findViewById<TextView>(R.id.txtDateAvailable).setText(dumpster.availableDate?.formattedString())
        view!!.findViewById<TextView>(R.id.txtTimeAvailable).setText(dumpster.availableTime?.formattedString())

        view!!.findViewById<Switch>(R.id.switchUnloadAvailable).isChecked = dumpster.availableUnload
        view!!.findViewById<Switch>(R.id.switchPickUpAvailable).isChecked = dumpster.availablePickup

        imageAdapter = DumpsterImagesAdapter(mContext!!, dumpster.images?.map { it.url } ?: emptyList())
        imageAdapter.setClickListener(object : DumpsterImagesAdapter.DumpsterImagesListener {
            override fun onSelectItem(position: Int, imageUrl: String?) {
                // Opens the whole image list whatever item was tapped; with null images the
                // adapter is empty, so there is nothing to tap.
                previewPhotos(ArrayList(dumpster.images?.map { it.url }!!))
            }

            // Left empty because the grid is put in read-only mode below.
            override fun onRemove(position: Int) {

            }
        })
        view!!.findViewById<ExpandableHeightGridView>(R.id.gridViewImages).isExpanded = true
        view!!.findViewById<ExpandableHeightGridView>(R.id.gridViewImages).adapter = imageAdapter
        imageAdapter.setEditMode(false)
    }

    /**
     * This local adapter shadows the imageAdapter field, which stays reserved for the dumpster's
     * own images.
     */
    private fun showRentImages(rent: Rent) {
        val imageAdapter = DumpsterImagesAdapter(mContext!!, rent.rentImages?.map { it.url } ?: emptyList())
        imageAdapter.setClickListener(object : DumpsterImagesAdapter.DumpsterImagesListener {
            override fun onSelectItem(position: Int, imageUrl: String?) {
                previewPhotos(ArrayList(rent.rentImages?.map { it.url }!!))
            }

            override fun onRemove(position: Int) {

            }
        })
        view!!.findViewById<ExpandableHeightGridView>(R.id.gridViewRentImages).isExpanded = true
        view!!.findViewById<ExpandableHeightGridView>(R.id.gridViewRentImages).adapter = imageAdapter
        imageAdapter.setEditMode(false)
    }

    private fun getRentDumpeeUserInformation(userId: String) {
        // Until the user arrives, the loading text is shown and the dumpee panel is hidden.
        view!!.findViewById<TextView>(R.id.txtLoadingUserInfo).setText("Loading dumpee information...")
        requireView().findViewById<ConstraintLayout>(R.id.viewDumpeeInfo).visibility = View.GONE
        val weakReference = WeakReference(this)
        FDatabaseManager.getInstance().getUserInformation(userId) { user: CustomUser? ->
            if (weakReference.get()?.view == null) return@getUserInformation
            // The heading switches to the dumpee label even when the user is null; in that case
            // the panel stays hidden.
            requireView().findViewById<TextView>(R.id.txtLoadingUserInfo).setText(R.string.dumpee)
            if (user != null) {
                dumpee = user

                weakReference.get()?.requireView()?.findViewById<ConstraintLayout>(R.id.viewDumpeeInfo)?.visibility = View.VISIBLE

                val options = RequestOptions()
                options
                    .centerCrop()
                    .placeholder(R.mipmap.icon_avatar_placeholder)
                    .error(R.mipmap.broken_image_black_48dp)

                weakReference.get()?.requireView()?.findViewById<CircleImageView>(R.id.imageViewUserPhoto)?.let {
                    Glide.with(this@AwardedDetailFragment)
                        .load(user.profilePhoto)
                        .apply(options)
                        .thumbnail(0.2f)
                        .into(it)
                }
                weakReference.get()?.requireView()?.findViewById<TextView>(R.id.txtDumpeeName)?.text = user.fullName()
                weakReference.get()?.requireView()?.findViewById<TextView>(R.id.txtDumpeeEmail)?.text = user.email
                weakReference.get()?.requireView()?.findViewById<TextView>(R.id.txtDumpeePhone)?.text = user.formattedPhoneNumber()

                // A user without a dumpee rate shows 0 stars and "0.00".
                val rate = user.dumpeeRate?.rate ?: 0f

                weakReference.get()?.requireView()?.findViewById<TextView>(R.id.txtRate)?.let {
                    // Two decimals, so a rate of 4.333 shows as "4.33" in the default locale.
                    it.text = String.format("%.2f", rate)
                }

                weakReference.get()?.requireView()?.findViewById<MaterialRatingBar>(R.id.rateBar)?.let {
                    it.rating = rate
                }
            }
        }
    }

    /**
     * Sends the owner's decision for the loaded dumpster and dumpee.
     */
    private fun processRequest(isAccept: Boolean) {
        if (dumpee?.uid == null) return

        val price = view!!.findViewById<EditText>(R.id.edtBudget).text.toString().toDoubleOrNull()
        // Only accepting needs a price: "abc" parses to null and "0" is not positive, so both show
        // the toast, while "25.5" passes. Declining ignores the budget field.
        if (isAccept && (price == null || price <= 0)) {
            Toast.makeText(mContext, R.string.input_your_price_for_job_complete, Toast.LENGTH_LONG).show()
            return
        }

        val hud = showProgressHUD(mContext)

        // Shared by both outcomes: the HUD is dismissed first, then success leaves the screen and
        // failure shows the returned message.
        val function = { isSuccess: Boolean, message: String? ->
            hud.dismiss()
            if (isSuccess) {
                (mContext as BaseActivity).onBackPressed()
            } else {
                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show()
            }
        }

        if (isAccept) {
            // price is non-null here because the accept branch already returned on null.
            FDatabaseManager.getInstance().acceptRent(dumpster, price!!, dumpee!!.uid!!, function)
        } else {
            FDatabaseManager.getInstance().declineRent(dumpster, dumpee!!.uid!!, function)
        }
    }

    companion object {
        /**
         * Argument keys for the fragment Bundle.
         */
        private const val ARG_PARAM1 = "dumpster"
        private const val ARG_PARAM2 = "rent"

        /**
         * Creates a new instance of this fragment for the given rent.
         */
        @JvmStatic
        fun newInstance(rent: Rent) =
            AwardedDetailFragment().apply {
                // Only the rent is stored; the dumpster is loaded later from rent.dumpsterId.
                arguments = Bundle().apply {
                    putSerializable(ARG_PARAM2, rent)
                }
            }
    }
}
