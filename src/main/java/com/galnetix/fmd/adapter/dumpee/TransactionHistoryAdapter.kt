/*
 * Shows TransactionHistory records in a RecyclerView, giving each cell a payment-method icon, a
 * formatted timestamp and a signed, colored amount. The adapter owns the list passed to its
 * constructor, and updateData replaces that list's contents in place and then redraws everything.
 * Each ViewHolder looks up its three views once, when it is created, and bindTo fills them for
 * each record.
 */
package com.galnetix.fmd.adapter.dumpee

import android.annotation.SuppressLint
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.support.v7.widget.RecyclerView

import com.galnetix.fmd.R
import com.galnetix.fmd.custom.inflate
import com.galnetix.fmd.models.TransactionHistory
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.UserType
import com.galnetix.fmd.utils.getColorExt

import java.text.SimpleDateFormat
import java.util.Date

class TransactionHistoryAdapter(private val history: MutableList<TransactionHistory>)
  : RecyclerView.Adapter<TransactionHistoryAdapter.ViewHolder>() {

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    val view = parent.inflate(R.layout.cell_transaction_history, false)
    return ViewHolder(view)
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val transactionHistory = history[position]
    holder.bindTo(transactionHistory)
  }

  override fun getItemCount(): Int = history.size

  /**
   * Clears and refills the same list given to the constructor, so a caller holding that list sees
   * it change too.
   */
  fun updateData(data: List<TransactionHistory>) {
    history.clear()
    history.addAll(data)
    notifyDataSetChanged()
  }

  class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var imageViewIcon: ImageView = itemView.findViewById(R.id.imageViewIcon)
    private var txtDateTime: TextView = itemView.findViewById(R.id.txtDateTime)
    private var txtCost: TextView = itemView.findViewById(R.id.txtCost)

    fun bindTo(transactionHistory: TransactionHistory) {
      //region Logo
      val type: String? = transactionHistory.paymentNonce?.get("type")
      // A missing paymentNonce or an unknown type falls back to the credit card icon.
      val icon = when (type) {
        "googlePay" -> R.mipmap.icon_google_wallet_black
        "venmo" -> R.mipmap.icon_venmo_black
        "paypal" -> R.mipmap.icon_paypal_black
        else -> R.mipmap.icon_credit_card_black
      }
      imageViewIcon.setImageResource(icon)
      //endregion

      //region Date Time
      val date = Date(transactionHistory.time)
      txtDateTime.text = sdf.format(date)
      //endregion

      //region Cost
      val isEarned = AppManager.getInstance().userType != UserType.DUMPEE
      var strCost = "0.00"
      transactionHistory.price?.let {
        try {
          var price = it.toFloat()
          price = if (isEarned) {
            // Earned amounts are scaled by 9/11; for example, a price of "11.00" shows as "$9.00".
            price * 9 / 11
          } else {
            price
          }
          strCost = String.format("%.2f", price)
        } catch (e: Exception) {
          e.printStackTrace()
        }
      }

      if (!isEarned) {
        txtCost.text = String.format("- $%s", strCost)
        txtCost.setTextColor(txtCost.context.resources.getColorExt(R.color.payment_red))
      } else {
        txtCost.text = String.format("$%s", strCost)
        txtCost.setTextColor(txtCost.context.resources.getColorExt(R.color.payment_green))
      }
      //endregion
    }

    companion object {
      /**
       * One formatter is shared by every holder; its pattern puts the 12-hour time with seconds on
       * the first line and the month/day/year date on the second.
       */
      @SuppressLint("SimpleDateFormat")
      val sdf = SimpleDateFormat("hh:mm:ss a\nMM/dd/yyyy")
    }
  }
}
