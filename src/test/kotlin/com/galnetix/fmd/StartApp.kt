package com.galnetix.fmd

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command: launches the app from its launcher activity, lets start-up run,
 * prints the screen it reached with its texts and saves a screenshot under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        // A fresh install, whatever tests ran before in this JVM.
        Accounts.reset()
        var activity: Activity = AppDriver.launch()
        report(activity)
        while (true) {
            activity = AppDriver.waitForNext(activity, 10_000) ?: break
            report(activity)
        }
        val shot = AppDriver.screenshot(activity, File("target/start.png"))
        println("Screenshot: ${shot.absolutePath}")
    }

    private fun report(activity: Activity) {
        val fragment = AppDriver.fragmentName(activity, android.R.id.content)
                ?: (activity as? android.support.v4.app.FragmentActivity)?.supportFragmentManager?.fragments?.lastOrNull()?.javaClass?.simpleName
        println("Activity: ${activity.javaClass.simpleName}" + (fragment?.let { ", screen: $it" } ?: ""))
        println("Texts: " + AppDriver.texts(activity.window.decorView).joinToString(" | "))
    }
}
