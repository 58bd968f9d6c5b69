/*
 * Inflates a layout with this ViewGroup as the parent for its layout params, attaching it only if
 * attachToRoot is true.
 */
package com.galnetix.fmd.custom

import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View{
    return LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)
}
