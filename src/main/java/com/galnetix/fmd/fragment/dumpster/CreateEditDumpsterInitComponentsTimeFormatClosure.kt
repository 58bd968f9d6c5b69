/*
 * Turns a 24-hour hour and a minute into 12-hour text. For example, 13 and 5 give "01:05 PM", and
 * 0 and 30 give "12:30 AM".
 */
package com.galnetix.fmd.fragment.dumpster

internal object CreateEditDumpsterInitComponentsTimeFormatClosure : (Int, Int) -> String {

    override fun invoke(originHour: Int, minute: Int): String {
        var hour = originHour
        val am_pm = if (hour < 12) "AM" else {
            hour -= 12
            "PM"
        }
        // Midnight and noon both reach 0 here, so both show as 12.
        hour = if (hour == 0) 12 else hour
        return String.format("%02d:%02d %s", hour, minute, am_pm)
    }
}
