/*
 * Checks string and number extension functions against Global's date format: parsing a written
 * date back to the same instant, reading twelve-hour times, and telling http URLs from local
 * paths.
 */
package com.galnetix.fmd.custom

import com.galnetix.fmd.utils.Global
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class CustomExtensionTest {
    @Test
    fun parsesTheDatesThatGlobalWrites() {
        val calendar = Calendar.getInstance()
        // Zero time and milliseconds make the parsed date equal timeInMillis exactly, since the
        // written form holds only the day.
        calendar.set(2026, Calendar.DECEMBER, 18, 0, 0, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val text = Global.getDateString(calendar)

        assertEquals("Dec 18, 2026", text)
        assertEquals(calendar.timeInMillis, text.getDate()?.time)
        assertEquals(text, calendar.timeInMillis.dateString())
        // A day/month/year form is not the written format, so it parses to null.
        assertNull("18/12/2026".getDate())
    }

    @Test
    fun readsTwelveHourTimes() {
        // getTimeSeconds results differ in milliseconds: 10:30 PM minus 09:00 pm is 90 min, or
        // 5,400,000, and the case of AM/PM is ignored.
        assertEquals(90 * 60 * 1000L, "10:30 PM".getTimeSeconds() - "09:00 pm".getTimeSeconds())
        // 12:00 PM is noon and 12:00 AM is midnight, twelve hours apart; text that isn't a time
        // gives 0.
        assertEquals(12 * 3600 * 1000L, "12:00 PM".getTimeSeconds() - "12:00 AM".getTimeSeconds())
        assertEquals(0L, "later".getTimeSeconds())
    }

    @Test
    fun tellsRemoteUrlsFromLocalPaths() {
        assertTrue("https://example.com/a.jpg".isHttpURL())
        assertFalse("/data/user/0/a.jpg".isHttpURL())
        assertFalse("file:///tmp/a.jpg".isHttpURL())
    }
}
