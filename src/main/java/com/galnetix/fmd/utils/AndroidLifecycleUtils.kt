/*
 * Decides whether an image may still be loaded for a fragment, context or activity. The fragment
 * and context overloads reduce their input to an Activity and hand it to the Activity overload,
 * which holds the only real check. Any null input, and any context that is not an Activity, counts
 * as safe to load.
 */
package com.galnetix.fmd.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.support.v4.app.Fragment

@SuppressLint("ObsoleteSdkInt")
class AndroidLifecycleUtils {
    companion object {
        fun canLoadImage(fragment: Fragment?): Boolean {
            if (fragment == null) {
                return true
            }
            return canLoadImage(fragment.activity)
        }

        fun canLoadImage(context: Context?): Boolean {
            if (context == null) {
                return true
            }

            if (context !is Activity) {
                return true
            }
            // The smart cast to Activity makes this call resolve to the Activity overload, not
            // back to this one.
            return canLoadImage(context)
        }

        fun canLoadImage(activity: Activity?): Boolean {
            if (activity == null) {
                return true
            }
            // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older devices only
            // isFinishing decides.
            val isDestroyed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) activity.isDestroyed else false

            return !(isDestroyed || activity.isFinishing)
        }
    }
}
