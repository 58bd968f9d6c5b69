/*
 * Shows a list of rents followed by a list of dumpsters in one RecyclerView, with a heading row
 * above each group only while at least one rent exists. With rents the row layout is: position 0
 * is a heading, rows 1 to rents.size are rents, the row after them is a second heading, and the
 * dumpster rows follow; with no rents every row is a dumpster. Each add, update or remove call
 * edits the adapter's own lists and then calls notifyDataSetChanged, so every visible row is bound
 * again. When itemSelectHandler is set, a tapped row reports its index within its own list (rents
 * or dumpsters) and its model.
 */
package com.galnetix.fmd.adapter.dumpee

import android.annotation.SuppressLint
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galnetix.fmd.R
import com.galnetix.fmd.custom.inflate
import com.galnetix.fmd.models.BaseModel
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent

import me.zhanghai.android.materialratingbar.MaterialRatingBar

class FilteredDumpstersAdapter(rents: List<Rent>, dumpsters: List<Dumpster>) : RecyclerView.Adapter<FilteredDumpstersAdapter.ViewHolder>() {

    /**
     * Row type codes returned by getItemViewType and compared in onCreateViewHolder, so the three
     * values must stay distinct.
     */
    private var viewTypeTitleCell: Int = 0
    private val viewTypeRentCell: Int = 1
    private val viewTypeDumpsterCell: Int = 2
    /**
     * The constructor lists are copied with toMutableList, so later adds and removes here leave
     * the caller's lists alone, though the Rent and Dumpster objects themselves are shared.
     */
    private val rents: MutableList<Rent> = rents.toMutableList()
    private val dumpsters: MutableList<Dumpster> = dumpsters.toMutableList()
    /**
     * Read only in onBindViewHolder, so rows bound before this is set get no click listener until
     * they are bound again.
     */
    var itemSelectHandler: ((index: Int, selectedModel: BaseModel) -> Unit)? = null

    override fun getItemCount(): Int {
        // The extra 2 counts the two heading rows, e.g. 2 rents and 3 dumpsters give 7 rows, while
        // 0 rents and 3 dumpsters give 3.
        return if (rents.size > 0) {
            rents.size + dumpsters.size + 2
        } else dumpsters.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (rents.size > 0) {
            // With 2 rents, positions 0 and 3 are headings, 1 and 2 are rents, and 4 onward are
            // dumpsters.
            if (position == 0 || position == rents.size + 1) {
                // This is cell title
                viewTypeTitleCell
            } else if (position > 0 && position <= rents!!.size) {
                viewTypeRentCell
            } else {
                viewTypeDumpsterCell
            }
        } else {
            viewTypeDumpsterCell
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any code other than the title or rent code gets the dumpster layout.
        if (viewType == viewTypeTitleCell) {
            val view = parent.inflate(R.layout.cell_dumpster_title, false)
            return FilteredDumpstersAdapter.TitleViewHolder(view)
        } else if (viewType == viewTypeRentCell) {
            val view = parent.inflate(R.layout.cell_dumpster_my_rent, false)
            return FilteredDumpstersAdapter.RentViewHolder(view)
        } else {
            val view = parent.inflate(R.layout.cell_dumpee_dumpster, false)
            return FilteredDumpstersAdapter.DumpsterViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: FilteredDumpstersAdapter.ViewHolder, position: Int) {
        when (holder) {
            is FilteredDumpstersAdapter.TitleViewHolder -> {
                // The only other heading sits at rents.size + 1, which introduces the dumpster
                // group.
                if (position == 0) {
                    holder.txtTitle.setText(R.string.my_uncompleted_rents)
                } else {
                    holder.txtTitle.setText(R.string.available_dumpster)
                }
            }
            is FilteredDumpstersAdapter.RentViewHolder -> {
                // Position 0 is the heading, so row 2 shows rents[1].
                val rent = rents[position - 1]
                holder.bindTo(rent)
                itemSelectHandler?.let { handler ->
                    holder.itemView.setOnClickListener {
                        // The index is fixed at bind time; it stays current because every list
                        // change rebinds all rows.
                        handler.invoke(position - 1, rent)
                    }
                }
            }
            is FilteredDumpstersAdapter.DumpsterViewHolder -> {
                // Skip both title cells and the rent cells
                val fixedPos = position - if (rents.size > 0) rents.size + 2 else 0
                // With 2 rents, row 4 minus 4 gives dumpsters[0]; with no rents the position is
                // used as is.
                val dumpster = dumpsters[fixedPos]
                holder.bindTo(dumpster)
                itemSelectHandler?.let {
                    holder.itemView.setOnClickListener(FilteredDumpstersAdapterOnBindViewHolderDumpsterClickClosure(it, fixedPos, dumpster))
                }
            }

        }
    }

    /**
     * Common base so onCreateViewHolder can return any of the three holders and onBindViewHolder
     * can pick the case with when.
     */
    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class TitleViewHolder(itemView: View) : FilteredDumpstersAdapter.ViewHolder(itemView) {
        var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)
    }

    class DumpsterViewHolder(itemView: View) : ViewHolder(itemView) {
        /**
         * Views are looked up once when the holder is created and reused on every bind.
         */
        var imageViewAvatar: ImageView = itemView.findViewById(com.fmd.R.id.imageViewAvatar)
        var txtDumpsterName: TextView = itemView.findViewById(com.fmd.R.id.txtDumpsterName)
        var txtEmail: TextView = itemView.findViewById(com.fmd.R.id.txtEmail)
        var txtAddress: TextView = itemView.findViewById(com.fmd.R.id.txtAddress)
        var txtSizeType: TextView = itemView.findViewById(com.fmd.R.id.txtSizeType)
        var rateBar: MaterialRatingBar = itemView.findViewById(com.fmd.R.id.rateBar)
        var txtRate: TextView = itemView.findViewById(com.fmd.R.id.txtRate)

        private lateinit var dumpster: Dumpster

        /**
         * The suppression covers the ignored return value of the options chain below.
         */
        @SuppressLint("CheckResult")
        fun bindTo(dumpster: Dumpster) {

            this.dumpster = dumpster
            // Glide shows the placeholder while loading, the broken image on failure, and a 20%
            // size thumbnail first.
            val avatar = dumpster.user.profilePhoto
            val options = RequestOptions()
            options
                    .centerCrop().placeholder(R.mipmap.icon_avatar_placeholder).error(R.mipmap.broken_image_black_48dp)
            Glide.with(imageViewAvatar.context)
                    .load(avatar)
                    .apply(options)
                    .thumbnail(0.2f)
                    .into(imageViewAvatar)

            // Render rating
            var rate = dumpster.rate?.let {
                it.rate
            } ?: run {
                0f
            }
            txtRate.text = String.format("%.1f", rate)
            rateBar.rating = rate

            txtDumpsterName.text = dumpster.user.fullName() ?: ""
            // The string "-" marks a hidden location and is replaced by the location_hidden text.
            val distance = dumpster.distanceFromCurrentLocation()
            // The dumpster's email is never shown; formatEmail always returns the hidden-contact
            // text.
            txtEmail.text = formatEmail()
            txtAddress.text = formatDistance(distance)
            // The $ is a literal character, so a price of 12.5 shows as "Price Per Sq Yard:
            // $12.50".
            val priceText = String.format("Price Per Sq Yard: $%.2f", this.dumpster.priceForDumpee())
            // Three lines of text; a null size or type string shows as empty.
            txtSizeType.text = "Avail. Space: ${dumpster.sizeString() ?: ""}\nTYPE: ${dumpster.typeString() ?: ""}\n$priceText"
        }

        private fun formatEmail(): String {
            return txtEmail.context.getString(R.string.contact_info_hidden)
        }

        private fun isHideInformation(distance: String): Boolean {
            return distance == "-"
        }

        private fun formatDistance(distance: String): String {
            return if (isHideInformation(distance)) {
                imageViewAvatar.context.getText(R.string.location_hidden).toString()
            } else distance
        }

    }

    /**
     * Fills the rent layout with the rent's dumpsterUser and the rent's size and waste type,
     * reusing the same view ids as the dumpster layout.
     */
    class RentViewHolder(itemView: View) : FilteredDumpstersAdapter.ViewHolder(itemView) {
        var imageView: ImageView = itemView.findViewById(com.fmd.R.id.imageViewAvatar)
        var txtDumpeeName: TextView = itemView.findViewById(com.fmd.R.id.txtDumpsterName)
        var txtEmail: TextView = itemView.findViewById(com.fmd.R.id.txtEmail)
        var txtContent: TextView = itemView.findViewById(com.fmd.R.id.txtSizeType)
        var ratebar: MaterialRatingBar = itemView.findViewById(com.fmd.R.id.rateBar)
        var txtRate: TextView = itemView.findViewById(com.fmd.R.id.txtRate)

        fun bindTo(rent: Rent) {
            rent.dumpsterUser?.let {
                val imageUrl = it.profilePhoto
                // A user with no photo gets the placeholder directly, skipping Glide.
                imageUrl?.let {
                    val options = RequestOptions()
                    options.centerCrop().error(R.mipmap.broken_image_black_48dp)
                    Glide.with(imageView.context)
                            .load(imageUrl)
                            .apply(options)
                            .thumbnail(0.2f)
                            .into(imageView)
                } ?: run {
                    imageView.setImageResource(R.mipmap.icon_avatar_placeholder)
                }
                txtDumpeeName.text = it.fullName()
                txtEmail.text = it.email
                // A dumpSize of 2.0 shows as "SIZE: 2.0 yrds" on the first line.
                txtContent.text = String.format("SIZE: %.1f yrds\nTYPE: %s", rent.dumpSize, rent.wasteTypeString())
                // Uses the user's dumpeeRate, defaulting to 0 when absent.
                val rate = it.dumpeeRate?.let {
                    it.rate
                } ?: run {
                    0f
                }
                txtRate.text = String.format("%.1f", rate)
                ratebar.rating = rate

            } ?: run {
                // With no dumpsterUser the fields are reset, so a recycled row does not keep
                // another rent's name, email or rating.
                imageView.setImageResource(R.mipmap.icon_avatar_placeholder)
                txtDumpeeName.text = null
                txtEmail.text = null
                txtRate.text = "0.0"
                ratebar.rating = 0f
            }

        }

    }

    // MARK: Manage New Events
    fun addDumpster(dumpster: Dumpster) {
        // New dumpsters go to the end of the list; the headings do not move.
        dumpsters?.add(dumpster)
        notifyDataSetChanged()
    }

    fun updateDumpster(dumpster: Dumpster) {
        // Matched by key; the found object is changed in place, and with no match the list is only
        // refreshed.
        val foundDumpster: Dumpster? = dumpsters.find { it.key == dumpster.key }
        foundDumpster?.let {
            foundDumpster.updateWith(dumpster)
        }

        notifyDataSetChanged()
    }

    fun removeDumpster(dumpster: Dumpster) {
        // Only the first dumpster with a matching key is removed; the list is refreshed even when
        // none matches.
        val foundDumpster = dumpsters.find { it.key == dumpster.key }

        foundDumpster?.let {
            dumpsters.remove(foundDumpster)
        }
        notifyDataSetChanged()
    }

    /**
     * Replaces the contents while keeping the same list instance.
     */
    fun refreshDumpsters(dumpsters: MutableList<Dumpster>) {
        this.dumpsters?.clear()
        this.dumpsters?.addAll(dumpsters)
        notifyDataSetChanged()
    }

    /**
     * Adding the first rent adds that row plus the two headings, shifting every dumpster row down
     * by three.
     */
    fun addRent(rent: Rent) {
        rents?.add(rent)
        notifyDataSetChanged()
    }

    fun updateRent(rent: Rent) {
        // Unlike updateDumpster, the list is refreshed only when a rent with the same key exists.
        rents?.find { it.key == rent.key }?.let {
            it.updateWith(rent)
            notifyDataSetChanged()
        }
    }

    fun removeRent(rent: Rent) {
        // Removing the last rent also removes both headings, since getItemCount then counts
        // dumpsters only.
        rents?.find { it.key == rent.key }?.let {
            rents?.remove(it)
            notifyDataSetChanged()
        }
    }

}
