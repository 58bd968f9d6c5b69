package com.galnetix.fmd.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.support.v7.app.AlertDialog
import android.util.Patterns
import android.widget.ImageView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.galnetix.fmd.R
import com.kaopiz.kprogresshud.KProgressHUD
import java.net.Inet4Address
import java.net.NetworkInterface
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Waste type labels, stored and compared as plain strings.
 */
const val WASTE_TYPE_HOUSEHOLD = "Household"
const val WASTE_TYPE_YARD = "Yard"
const val WASTE_TYPE_CONCRETE = "Concrete"
const val WASTE_TYPE_METAL = "Metal"
const val WASTE_TYPE_CONSTRUCTION = "Construction"

const val ADDITIONAL_OPTION_INPROGRESS = "In progress"

const val simulatePhoneNumber = true

/**
 * Shared helpers for dialogs, toasts, the progress HUD, pictures and input checks.
 */
object Global {

    /**
     * A two-button dialog; noText null leaves only the yes button. AlertType picks the title icon.
     */
    fun showDialog(context: Context, title: String, message: String?, yesText: String, noText: String?,
                   yesAction: () -> Unit, noAction: (() -> Unit)? = null, alertType: AlertType = AlertType.NONE) {
        val builder = AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(yesText) { _, _ -> yesAction() }
        if (noText != null) {
            builder.setNegativeButton(noText) { _, _ -> noAction?.invoke() }
        }
        when (alertType) {
            AlertType.INFO -> builder.setIcon(android.R.drawable.ic_dialog_info)
            AlertType.WARNING -> builder.setIcon(android.R.drawable.ic_dialog_alert)
            AlertType.NONE -> {}
        }
        builder.show()
    }

    /**
     * The same dialog from string resources; a null cancelTextId leaves only the ok button.
     */
    fun showDialog(context: Context, titleId: Int, messageId: Int, okTextId: Int, cancelTextId: Int?,
                   okFunction: () -> Unit, cancelFunction: (() -> Unit)? = null, alertType: AlertType = AlertType.NONE) {
        showDialog(context, context.getString(titleId), context.getString(messageId), context.getString(okTextId),
                cancelTextId?.let { context.getString(it) }, okFunction, cancelFunction, alertType)
    }

    fun showSimpleDialog(context: Context, title: String, message: String, okText: String, okFunction: (() -> Unit)? = null) {
        AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText) { _, _ -> okFunction?.invoke() }
                .show()
    }

    fun showSimpleDialog(context: Context, titleId: Int, messageId: Int, okTextId: Int, okFunction: (() -> Unit)? = null) {
        showSimpleDialog(context, context.getString(titleId), context.getString(messageId), context.getString(okTextId), okFunction)
    }

    fun showErrorDialog(context: Context, message: String?) {
        AlertDialog.Builder(context)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show()
    }

    fun showErrorDialog(context: Context, messageId: Int) {
        showErrorDialog(context, context.getString(messageId))
    }

    fun showToast(context: Context, message: String?, isLong: Boolean = false) {
        Toast.makeText(context, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun showToast(context: Context, messageId: Int, isLong: Boolean = false) {
        showToast(context, context.getString(messageId), isLong)
    }

    /**
     * Shows a spinning, non-cancellable HUD at once; a null message shows no label.
     */
    fun showProgressHUD(context: Context?, message: String? = null): KProgressHUD {
        return KProgressHUD.create(context)
                .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
                .setLabel(message)
                .setCancellable(false)
                .show()
    }

    /**
     * Lets callbacks from background threads touch views.
     */
    fun runOnUiThread(activity: Activity, action: () -> Unit) {
        activity.runOnUiThread { action() }
    }

    /**
     * Loads a remote URL or a local file path into imageView.
     */
    @SuppressLint("CheckResult")
    fun showPicture(context: Context, imageView: ImageView?, path: String?) {
        if (imageView == null) return
        val options = RequestOptions()
        options.placeholder(R.mipmap.image_placeholder).error(R.mipmap.broken_image_black_48dp)
        Glide.with(context)
                .load(path)
                .apply(options)
                .into(imageView)
    }

    /**
     * A US number as 11 digits with the leading country code 1, e.g. "15551234567", the form
     * kept in phone_emails and CustomUser.phoneNumber. Accepts "(555) 123-4567",
     * "555-123-4567", "5551234567" and "+1 555 123 4567"; anything else gives null.
     */
    fun getPhoneNumber(input: String): String? {
        val match = Regex("""^(\+?1[\s-]?)?\(?(\d{3})\)?[\s-]?(\d{3})[\s-]?(\d{4})$""").matchEntire(input.trim())
                ?: return null
        val (_, area, exchange, line) = match.destructured
        return "1$area$exchange$line"
    }

    fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * The date in the "MMM d, yyyy" form that String.getDate reads back.
     */
    fun getDateString(calendar: Calendar): String {
        return SimpleDateFormat("MMM d, yyyy", Locale.US).format(calendar.time)
    }

    /**
     * The first non-loopback IPv4 address of this device, or null when it has none.
     */
    fun getIPAddress(): String? {
        for (networkInterface in NetworkInterface.getNetworkInterfaces().toList()) {
            for (address in networkInterface.inetAddresses.toList()) {
                if (!address.isLoopbackAddress && address is Inet4Address) {
                    return address.hostAddress
                }
            }
        }
        return null
    }

    /**
     * The string resource holding the Stripe key.
     */
    fun getStripeKey(): Int {
        return stripeId()
    }
}
