/*
 * Converts an hour of 0–23 and a minute to 12-hour text; for example, (0, 5) gives "12:05 AM" and
 * (13, 30) gives "01:30 PM".
 */
package com.galnetix.fmd.adapter.dumpee

// Formats a 24-hour time as "hh:mm AM/PM"
internal object SearchFilterAdapterOnBindViewHolderClosure : (Int, Int) -> String {
  override fun invoke(hour: Int, minute: Int): String {
    var _hour = hour
    var amPm = "AM"
    if (_hour >= 12) {
      amPm = "PM"
      _hour -= 12
    }
    if (_hour == 0) {
      _hour = 12
    }
    return String.format("%02d:%02d %s", _hour, minute, amPm)
  }
}
