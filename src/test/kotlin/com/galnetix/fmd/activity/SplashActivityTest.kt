package com.galnetix.fmd.activity

import com.galnetix.fmd.AppDriver
import com.galnetix.fmd.R
import com.galnetix.fmd.fragment.auth.login.LoginStartFragment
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
        FirebaseAuth.getInstance().signOut()
        val splash = AppDriver.launch()
        assertTrue(splash is SplashActivity)
        assertEquals(splash.getString(R.string.loading), AppDriver.texts(splash.window.decorView).last())

        AppDriver.idle(1500)
        assertNull(AppDriver.follow(splash))
        val login = AppDriver.waitForNext(splash, 1000) as LoginActivity
        assertTrue(login.activeFragment is LoginStartFragment)
        assertTrue(splash.isFinishing)
    }
}
