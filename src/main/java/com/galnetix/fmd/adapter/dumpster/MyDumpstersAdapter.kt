/*
 * A RecyclerView adapter that shows a user's rents and dumpsters in one scrolling list. It keeps
 * its own lists of both; getItemCount and getItemViewType map each flat position to a title row, a
 * rent row or a dumpster row, and onBindViewHolder turns the position back into an index in the
 * matching list. Every mutator changes the lists and then calls notifyDataSetChanged, so all rows
 * rebind and positions are recomputed. Taps go to itemSelectHandler with the index inside the rent
 * or dumpster list, not the adapter position.
 */
package com.galnetix.fmd.adapter.dumpster

import android.annotation.SuppressLint
import android.content.Context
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

/**
 * The constructor lists are added into private mutable lists in init, so adding to or removing
 * from the caller's lists later does not change this adapter; the element objects themselves are
 * shared.
 */
class MyDumpstersAdapter(private val mContext:Context, rents:List<Rent>, dumpsters:List<Dumpster>) : RecyclerView.Adapter<MyDumpstersAdapter.ViewHolder>() {
    private val  dumpsters = mutableListOf<Dumpster>()
    private val rents = mutableListOf<Rent>()
    /**
     * Set this before rows are bound: onBindViewHolder attaches a click listener only while the
     * handler is non-null.
     */
    var itemSelectHandler:((position:Int, entity:BaseModel)->Unit)? = null

    /**
     * These ids must stay distinct, since onCreateViewHolder and getItemViewType pick the holder
     * by comparing against them.
     */
    private var viewTypeTitleCell = 0
    private val viewTypeRentCell = 1
    private val viewTypeDumpsterCell = 2
    init {
        this.dumpsters.addAll(dumpsters)
        this.rents.addAll(rents)
    }


    /**
     * Two title rows are added only when there are rents; for example 2 rents and 3 dumpsters give
     * 7 rows. With no rents there are no titles at all, not even the dumpster title.
     */
    override fun getItemCount(): Int {
        return if(rents.size > 0)
            rents.size + dumpsters.size + 2
        else
            dumpsters.size
    }

    // With rents present: title, rents, title, dumpsters; otherwise dumpsters only.
    override fun getItemViewType(position: Int): Int {
        return if(rents.size > 0) {
            when (position) {
                0 -> viewTypeTitleCell
                // With 2 rents the layout is title at 0, rents at 1..2, title at 3 and dumpsters
                // at 4..6.
                rents.size + 1 -> viewTypeTitleCell
                else -> {
                    when (position) {
                        in 1..rents.size -> viewTypeRentCell
                        else -> {
                            viewTypeDumpsterCell
                        }
                    }
                }
            }
        } else {
            viewTypeDumpsterCell
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var holder:ViewHolder

        // The else branch takes the dumpster type and any other value.
        if(viewType == viewTypeTitleCell) {
            holder = TitleViewHolder(parent.inflate(R.layout.cell_dumpster_title, false))
        } else if(viewType == viewTypeRentCell) {
            holder = RentViewHolder(parent.inflate(R.layout.cell_dumpster_my_rent, false))
        } else {
            holder = DumpsterViewHolder(parent.inflate(R.layout.cell_dumpster_dumpster, false))
        }

        return holder
    }

    override fun onBindViewHolder(holder: MyDumpstersAdapter.ViewHolder, position: Int) {
        if(holder is TitleViewHolder) {
            // Titles exist only when there are rents, so position 0 is the rent title and the only
            // other title sits at rents.size + 1.
            if(position == 0)
                holder.txtTitle.setText(R.string.my_uncompleted_rents)
            else
                holder.txtTitle.setText(R.string.my_dumpsters)
        } else if(holder is RentViewHolder) {
            // Subtracting 1 skips the leading title, so the handler receives the rent's own index.
            val rent = rents.get(position - 1)
            holder.bindTo(rent)
            itemSelectHandler?.let { handler ->
                holder.itemView.setOnClickListener { handler(position - 1, rent) }
            }
        } else if(holder is DumpsterViewHolder) {
            // Subtracting rents.size + 2 skips both titles and the rents; with 2 rents, position 4
            // maps to dumpster 0.
            val pos = if(rents.size > 0) position - rents.size - 2 else position
            val dumpster = dumpsters.get(pos)
            holder.bindTo(dumpster)
            itemSelectHandler?.let { handler ->
                holder.itemView.setOnClickListener { handler(pos, dumpster) }
            }
        }
    }

    fun addDumpster(dumpster: Dumpster) {
        dumpsters.add(dumpster)
        notifyDataSetChanged()
    }

    /**
     * Unlike updateRent, this notifies even when no stored dumpster matches.
     */
    fun updateDumpster(dumpster: Dumpster) {
        // An unknown key is ignored, as in updateRent.
        dumpsters.find { it.key == dumpster.key }?.updateWith(dumpster)
        notifyDataSetChanged()
    }

    fun removeDumpster(dumpster: Dumpster) {
        // The stored instance is matched by key, because the argument may be a different object
        // with the same key. An unknown key is ignored here as well.
        dumpsters.find { it.key == dumpster.key }?.let { dumpsters.remove(it) }
        notifyDataSetChanged()
    }

    /**
     * Replaces the whole dumpster list; rents are left as they are.
     */
    fun refreshDumpsters(dumpsters:List<Dumpster>) {
        this.dumpsters.clear()
        this.dumpsters.addAll(dumpsters)
        notifyDataSetChanged()
    }

    /**
     * Adding the first rent makes both title rows appear, which the full rebind handles because
     * every position shifts.
     */
    fun addRent(rent: Rent) {
        rents.add(rent)
        notifyDataSetChanged()
    }

    fun updateRent(rent: Rent) {
        rents.find { it.key == rent.key }?.let {
            it.updateWith(rent)
            notifyDataSetChanged()
        }
    }

    /**
     * Removing the last rent also removes both title rows from the layout.
     */
    fun removeRent(rent: Rent) {
        rents.find { it.key == rent.key }?.let {
            rents.remove(it)
            notifyDataSetChanged()
        }
    }

    /**
     * Common base so the adapter can be typed over the title, rent and dumpster holders.
     */
    open class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
    }

    class DumpsterViewHolder(itemView: View) :
            ViewHolder(itemView) {
        private var imageView: ImageView = itemView.findViewById(com.fmd.R.id.imageViewAvatar)
        private var txtAddress = itemView.findViewById<TextView>(com.fmd.R.id.txtAddress)
        private var txtContent = itemView.findViewById<TextView>(com.fmd.R.id.txtSizeType)
        private var ratebar = itemView.findViewById<MaterialRatingBar>(com.fmd.R.id.rateBar)
        private var txtRate = itemView.findViewById<TextView>(com.fmd.R.id.txtRate)

        private var dumpster:Dumpster? = null

        /**
         * The annotation silences lint's warning about discarded return values from the chained
         * calls in this method.
         */
        @SuppressLint("CheckResult")
        fun bindTo(dumpster: Dumpster) {
            this.dumpster = dumpster
            // A null or empty list falls through to the broken-image fallback.
            val image = dumpster.images?.firstOrNull()
            image?.let {
                val options = RequestOptions()
                options.centerCrop()
                        .placeholder(R.mipmap.image_placeholder)
                        .error(R.mipmap.broken_image_black_48dp)

                // thumbnail(0.2f) shows a copy at a fifth of the size while the full image loads.
                Glide.with(imageView.context).load(it.url)
                        .apply(options)
                        .thumbnail(0.2f)
                        .into(imageView)
            } ?: run {
                imageView.setImageResource(R.mipmap.broken_image_black_48dp)
            }

            // A missing rating shows as 0.0 in both the text and the bar; String.format uses the
            // default locale, so for example 3.46 becomes "3.5" or "3,5".
            var rate = dumpster.rate?.rate ?: 0f
            txtRate.text = String.format("%.1f", rate)
            ratebar.setRating(rate)

            txtAddress.text = dumpster.fullAddress()

            // A null size or type leaves the value after its label blank.
            var size = dumpster.sizeString() ?: ""
            var type = dumpster.typeString() ?: ""

            txtContent.text = String.format("SIZE: %s\nTYPE: %s", size, type)

            // Alpha is set on every bind, so a recycled row never keeps the half-opacity dimming
            // of a disabled dumpster.
            itemView.alpha = if(dumpster.enable) 1f else 0.5f
        }
    }

    class TitleViewHolder(
            itemView: View
    ) : ViewHolder(itemView) {
        var txtTitle: TextView = itemView.findViewById(R.id.txtTitle)

    }

    class RentViewHolder(itemView: View) :
            ViewHolder(itemView) {
        private var imageView: ImageView = itemView.findViewById(com.fmd.R.id.imageViewAvatar)
        private var txtDumperName = itemView.findViewById<TextView>(com.fmd.R.id.txtDumpsterName)
        private var txtEmail = itemView.findViewById<TextView>(com.fmd.R.id.txtEmail)
        private var txtContent = itemView.findViewById<TextView>(com.fmd.R.id.txtSizeType)
        private var ratebar = itemView.findViewById<MaterialRatingBar>(com.fmd.R.id.rateBar)
        private var txtRate = itemView.findViewById<TextView>(com.fmd.R.id.txtRate)

        @SuppressLint("CheckResult")
        fun bindTo(rent: Rent) {

            // Every field is either filled from the dumpee or reset in the fallback, so a recycled
            // row never shows a previous rent's data.
            val dumpee = rent.dumpee
            dumpee?.let {
                val avatar = dumpee.profilePhoto
                avatar?.let {
                    val options = RequestOptions()
                    options.centerCrop()
                            .placeholder(R.mipmap.image_placeholder)
                            .error(R.mipmap.broken_image_black_48dp)

                    // The profile photo value is passed to Glide as it is.
                    Glide.with(imageView.context).load(it)
                            .apply(options)
                            .thumbnail(0.2f)
                            .into(imageView)
                } ?: run {
                    // A missing photo shows the avatar placeholder, whereas a dumpster without
                    // images shows the broken-image icon.
                    imageView.setImageResource(R.mipmap.icon_avatar_placeholder)
                }

                txtDumperName.text = dumpee.fullName()
                txtEmail.text = dumpee.email

                txtContent.text = String.format("SIZE: %.1f yrds\nTYPE: %s", rent.dumpSize, rent.wasteTypeString())

                var rate = dumpee.dumpeeRate?.rate ?: 0f

                txtRate.text = String.format("%.1f", rate)
                ratebar.setRating(rate)
            } ?: run {
                imageView.setImageResource(R.mipmap.icon_avatar_placeholder)
                txtDumperName.text = null
                txtContent.text = null
                txtEmail.text = null
                // This text matches what a rating of 0f formats to in the branch above.
                txtRate.text = "0.0"
                ratebar.setRating(0f)
            }
        }
    }
}
