/*
 * Pairs a stored image's file name with its URL, both defaulting to empty strings.
 */
package com.galnetix.fmd.models

import com.google.firebase.database.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
class DumpsterImage(
    var fileName: String = "",
    var url: String = ""
) : Serializable
