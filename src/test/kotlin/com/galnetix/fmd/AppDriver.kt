package com.galnetix.fmd

import android.app.Activity
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.TimeUnit

/** Runs the app as a user would: launches activities, lets time pass, follows started screens. */
object AppDriver {
    /** Starts the launcher activity that the manifest names. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        // A device creates the manifest's content providers (Picasso's) before the app starts; Robolectric does not.
        context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PROVIDERS).providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        return start(intent)
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        idle()
        return activity
    }

    /** Lets the main looper run for the given time. */
    fun idle(millis: Long = 0) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
        ShadowLooper.idleMainLooper()
    }

    /** The activity the given one started last, launched in turn, or null when it started none. */
    fun follow(activity: Activity): Activity? {
        val intent = shadowOf(activity).nextStartedActivity ?: return null
        return start(intent)
    }

    /** Waits up to the given time for the activity to start another one, and follows it. */
    fun waitForNext(activity: Activity, millis: Long): Activity? {
        var waited = 0L
        while (waited <= millis) {
            follow(activity)?.let { return it }
            idle(250)
            waited += 250
        }
        return null
    }

    /** The fragment shown in the container with the given id, by class name. */
    fun fragmentName(activity: Activity, containerId: Int): String? =
            (activity as? AppCompatActivity)?.supportFragmentManager?.findFragmentById(containerId)?.javaClass?.simpleName

    /** Every text a visible TextView (buttons included) shows, in layout order. */
    fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = if (view is TextView && view.text.isNotBlank()) listOf(view.text.toString()) else emptyList()
        if (view !is ViewGroup) return own
        return own + (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }

    fun screenshot(activity: Activity, file: File): File {
        val root = activity.window.decorView
        val width = if (root.width > 0) root.width else 1080
        val height = if (root.height > 0) root.height else 1920
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
