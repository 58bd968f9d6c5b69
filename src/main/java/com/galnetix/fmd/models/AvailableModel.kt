/*
 * Holds a from/to range along with the device's UTC offset in milliseconds at creation time,
 * exports it as a map, and derives hours, minutes and dates by applying that offset.
 */
package com.galnetix.fmd.models

import com.google.firebase.database.IgnoreExtraProperties
import com.galnetix.fmd.custom.getTimeSeconds
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@IgnoreExtraProperties
class AvailableModel(var from: String, var to: String) : Serializable {
    var timeZone: Int = TimeZone.getDefault().getOffset(Date().time)
    /**
     * The no-arg constructor starts with a timeZone of 0, not the device offset.
     */
    constructor() : this("", "") {
        timeZone = 0
    }

    fun copy(from: String = this.from, to: String = this.to): AvailableModel = AvailableModel(from, to).also { it.timeZone = timeZone }

    fun formattedString(): String = "%s  -  %s".format(from, to)

    fun toMap(): Map<String, Any?> {
        return mapOf(
                "from" to from,
                "to" to to,
                "timeZone" to timeZone
        )
    }

    /**
     * Treats getTimeSeconds as milliseconds: 34200000 gives hour 9, and a remainder of 1800000
     * gives minute 30.
     */
    fun fromHour(): Int = ((from.getTimeSeconds() + timeZone) / 3600000).toInt()
    fun fromMinute(): Int = (((from.getTimeSeconds() + timeZone) % 3600000) / 60000).toInt()
    fun toHour(): Int = ((to.getTimeSeconds() + timeZone) / 3600000).toInt()
    fun toMinute(): Int = (((to.getTimeSeconds() + timeZone) % 3600000) / 60000).toInt()
    fun fromDate(): Date = getDateFrom(from)
    fun toDate(): Date = getDateFrom(to)

    private fun getDateFrom(dateString: String?): Date {
        val format = SimpleDateFormat("MMM d, yyyy", Locale.US)
        // Uses the first zone ID with that raw offset; if no zone matches, the array is empty and
        // first() throws.
        val zoneId = TimeZone.getAvailableIDs(timeZone)
        format.timeZone = TimeZone.getTimeZone(zoneId.first())
        return format.parse(dateString)
    }
}
