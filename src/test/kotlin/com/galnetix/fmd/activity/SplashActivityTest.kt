/*
 * Launches the app's SplashActivity under Robolectric and checks where it forwards: to
 * LoginActivity's start screen when there is no session, or to the Dumpee main screen for a
 * signed-in user whose stored role is Dumpee. In both cases the splash is finishing once the next
 * activity is up.
 */
package com.galnetix.fmd.activity

import com.galnetix.fmd.Accounts
import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.fragment.auth.login.LoginStartFragment
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.UserType
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun withNoSessionShowsTheLoginStartScreenAfterTwoSeconds() {
        // Signing out first keeps a session left by an earlier test out of this one.
        FirebaseAuth.getInstance().signOut()
        val splash = AppDriver.launch()
        assertTrue(splash is SplashActivity)
        assertEquals(splash.getString(R.string.loading), AppDriver.texts(splash.window.decorView).last())

        // Nothing has been started after 1500; the next 1000 is enough for LoginActivity.
        AppDriver.idle(1500)
        assertNull(AppDriver.follow(splash))
        val login = AppDriver.waitForNext(splash, 1000) as LoginActivity
        assertTrue(login.activeFragment is LoginStartFragment)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun aReturningUserReachesTheDashboardAndTheSplashCloses() {
        Accounts.reset()
        Accounts.register("ann@example.com")
        AppManager.getInstance().userType = UserType.DUMPEE
        // The signed-in session and stored role decide the route; idle lets the sign-in complete
        // before launch.
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@example.com", "secret1")
        AppDriver.idle()
        val splash = AppDriver.launch()
        assertTrue(AppDriver.waitForNext(splash, 3000) is DumpeeMainActivity)
        assertTrue(splash.isFinishing)
    }
}
