/*
 * Extensions on String and Long that check whether text is an http or https URI and convert
 * between text and dates with SimpleDateFormat in Locale.US. Each parser catches any exception and
 * returns false, null or 0 instead of throwing.
 */
package com.galnetix.fmd.custom

import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun String.isHttpURL(): Boolean {
    return try {
       val uri = URI(this)
        "http".equals(uri.scheme, true) || "https".equals(uri.scheme, true) }
    catch (e: Exception) {
        false
    }
}

fun String.getDate(format: String = "MMM d, yyyy"): Date? {
    return try {
        val sdf = SimpleDateFormat(format, Locale.US)
        sdf.parse(this)
    }
    catch (e: Exception) {
        null
    }
}

/**
 * The result is epoch milliseconds for that clock time on 1 Jan 1970 in the default time zone, or
 * 0 if parsing fails.
 */
fun String.getTimeSeconds(format: String = "hh:mm a"): Long {
    return try {
        val sdf = SimpleDateFormat(format, Locale.US)
        val date = sdf.parse(this.toLowerCase())
        date?.time ?: 0L
    }
    catch (e: Exception) {
        0L
    }
}

fun Long.dateString(format: String = "MMM d, yyyy"): String? {
    val dateFormat = SimpleDateFormat(format, Locale.US)
    return dateFormat.format(Date(this))
}
