/*
 * Robolectric tests that drive FDatabaseManager against Firebase Auth and the Realtime Database.
 * Each test signs up a user, calls manager methods with callbacks that record what they receive,
 * then checks those records. Accounts is reset before every test. Every call is followed by
 * idle(), because a callback's result is only asserted after the looper's queued tasks have run.
 * Observers are removed at the end of a test so they do not outlive it.
 */
package com.galnetix.fmd.utils

import com.galnetix.fmd.Accounts
import com.galnetix.fmd.models.AvailableModel
import com.galnetix.fmd.models.CustomUser
import com.galnetix.fmd.models.Dumpster
import com.galnetix.fmd.models.Rent
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class FDatabaseManagerTest {
    private val manager = FDatabaseManager.getInstance()

    /**
     * Runs every task queued on Robolectric's main looper, so callbacks posted there fire before
     * the next assertion.
     */
    private fun idle() = ShadowLooper.idleMainLooper()

    @Before
    fun fresh() = Accounts.reset()

    /**
     * Creates an account with a fixed password, then writes its profile under /users/<uid> with
     * the password's SHA-256 hash. The idle() in between matters: currentUser!! throws if sign-up
     * has not finished.
     */
    private fun signUp(email: String): String {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1")
        idle()
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        FirebaseDatabase.getInstance().reference.child("/users").child(uid)
                .setValue(CustomUser(email, "15551234567", HashUtils.sha256("secret1")))
        idle()
        return uid
    }

    @Test
    fun writesAndReadsUsers() {
        val uid = signUp("reader@example.com")
        // updateUserName is given no uid, so the read below checks that it wrote to the signed-in
        // user's record made by signUp.
        manager.updateUserName("Ann", "Lee") { _, _ -> }
        idle()

        var user: CustomUser? = null
        manager.getUserInformation(uid) { user = it }
        idle()

        assertEquals(uid, user?.uid)
        assertEquals("reader@example.com", user?.email)
        assertEquals("Ann", user?.firstName)
        assertEquals("Lee", user?.lastName)
    }

    @Test
    fun observersSeeDumpstersAddedChangedAndEnabled() {
        val uid = signUp("owner@example.com")
        val mine = mutableListOf<String>()
        val enabled = mutableListOf<String>()
        // mine records owner-side events by address and enabled records the public feed by key, so
        // the two streams can be told apart in the assertions.
        manager.observeMyDumpster(uid, { mine += "added ${it.address}" }, { mine += "changed ${it.address}" }, { mine += "removed ${it.address}" })
        manager.observeDumpsters({ enabled += "added ${it.key}" }, {}, { enabled += "removed ${it.key}" })

        val dumpster = Dumpster()
        dumpster.userId = uid
        dumpster.address = "12 Main St"
        dumpster.availableDate = AvailableModel("Dec 1, 2026", "Dec 31, 2026")
        var saved: Boolean? = null
        manager.addDumpster(dumpster) { success, _ -> saved = success }
        idle()
        assertEquals(true, saved)
        assertEquals(listOf("added 12 Main St"), mine)

        dumpster.address = "14 Main St"
        manager.updateDumpster(dumpster) { _, _ -> }
        manager.dumpsterEnable(true, dumpster.key, null)
        idle()
        assertEquals("changed 14 Main St", mine.last())
        // dumpster.key is read here, so the test relies on addDumpster storing the new key on the
        // object it was given. Enabling is what makes the dumpster appear in observeDumpsters.
        assertEquals(listOf("added ${dumpster.key}"), enabled)

        manager.dumpsterEnable(false, dumpster.key, null)
        idle()
        // Disabling shows up as a removal from the public feed, not as a change.
        assertEquals("removed ${dumpster.key}", enabled.last())

        var read: Dumpster? = null
        manager.getDumpsterInformation(dumpster.key) { found, _ -> read = found }
        idle()
        assertEquals("Dec 31, 2026", read?.availableDate?.to)
        manager.removeObserveForMyDumpster()
        manager.removeObserveForFilteredDumpster()
    }

    @Test
    fun rentsReachTheirOwnersObserverAndReadBack() {
        val uid = signUp("renter@example.com")
        val seen = mutableListOf<Rent>()
        // The observer is tied to the signed-in user as DUMPEE, which matches rent.dumpeeId below.
        // dumpster1 and owner1 are not records created in this test.
        manager.observeMyRents(uid, UserType.DUMPEE, { seen += it }, {}, {})

        val rent = Rent()
        rent.dumpsterId = "dumpster1"
        rent.userId = "owner1"
        rent.dumpeeId = uid
        rent.dumpSize = 4.5f
        rent.wasteType = hashMapOf(WASTE_TYPE_YARD to true)
        var rentKey: String? = null
        manager.createRent(rent) { success, key -> if (success) rentKey = key }
        idle()

        assertNotNull(rentKey)
        // Exactly one rent arrives, and its key matches the one createRent reported.
        assertEquals(listOf(rentKey), seen.map { it.key })
        var read: Rent? = null
        manager.getRentInformation(rentKey!!) { found, _ -> read = found }
        idle()
        // 4.5 is exactly representable as a float, so an exact comparison is valid after the round
        // trip.
        assertEquals(4.5f, read!!.dumpSize)
        assertTrue(read!!.wasteType[WASTE_TYPE_YARD] == true)
        manager.removeObserveForMyRents()
    }
}
