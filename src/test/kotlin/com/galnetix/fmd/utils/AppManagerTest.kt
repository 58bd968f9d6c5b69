/*
 * Checks AppManager's bundled state and city list and its saved logins, with loadBaseData run on
 * the application context before each test. The login test reads the stored password from default
 * shared preferences under the package name, the alias and "password".
 */
package com.galnetix.fmd.utils

import android.preference.PreferenceManager
import com.galnetix.fmd.fragment.auth.login.model.Login
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppManager.getInstance()

    @Before
    fun loadStates() {
        manager.loadBaseData(context)
    }

    @Test
    fun checksStatesAndCitiesFromTheBundledList() {
        // State names and codes both match regardless of case; an unknown name or an empty one
        // doesn't.
        assertTrue(manager.isValidState("Texas"))
        assertTrue(manager.isValidState("tx"))
        assertFalse(manager.isValidState("Atlantis"))
        assertFalse(manager.isValidState(""))

        // A city counts only within its own state, and an unknown state or an empty city fails.
        assertTrue(manager.isValidStateAndCity("TX", "austin"))
        assertTrue(manager.isValidStateAndCity("Illinois", "Chicago"))
        assertFalse(manager.isValidStateAndCity("TX", "Chicago"))
        assertFalse(manager.isValidStateAndCity("Atlantis", "Austin"))
        assertFalse(manager.isValidStateAndCity("TX", ""))

        assertEquals("TX", manager.abbreviation("texas"))
        // Maps a full name to its code, and returns an empty string for input that is already a
        // code.
        assertEquals("", manager.abbreviation("TX"))
    }

    @Test
    fun keepsOneSavedLoginPerAliasWithTheCipherText() {
        manager.dumpeeUser = Login("dee@example.com", "dumpee-secret")
        manager.dumpsterUser = Login("owner@example.com", "owner-secret")

        assertEquals("dee@example.com", manager.dumpeeUser?.userName)
        assertEquals("dumpee-secret", manager.dumpeeUser?.password)
        assertEquals("owner@example.com", manager.dumpsterUser?.userName)
        assertEquals("owner-secret", manager.dumpsterUser?.password)

        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val stored = prefs.getString(context.packageName + Constants.DUMPEEALIAS + "password", null)
        // The stored value differs from the plain password.
        assertNotEquals("dumpee-secret", stored)
        // A value copied under the other alias does not decrypt there.
        prefs.edit().putString(context.packageName + Constants.DUMPSTERALIAS + "password", stored).commit()
        // Read under the owner alias, the copied value yields null instead of a login.
        assertNull(manager.dumpsterUser)
    }
}
