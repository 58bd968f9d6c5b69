/*
 * Extension helpers for Android and Firebase. One reads a Realtime Database location a single time
 * and reports the result through a callback. The other resolves a color resource using the
 * getColor overload that suits the device's API level.
 */
package com.galnetix.fmd.utils

import android.content.res.Resources
import android.os.Build
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener

fun DatabaseReference.getSingleValue(complete: (DataSnapshot?) -> (Unit)) {
    // The listener fires only once. A cancelled read passes null, so callers must treat null as a
    // failed read.
    this.addListenerForSingleValueEvent(object: ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            complete(null)
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            complete(snapshot)
        }
    })
}

@ColorInt
@Suppress("DEPRECATION")
fun Resources.getColorExt(@ColorRes color: Int) = if (Build.VERSION.SDK_INT >= 23) getColor(color, null) else getColor(color)
