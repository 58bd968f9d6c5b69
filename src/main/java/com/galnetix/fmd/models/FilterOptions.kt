/*
 * Holds a set of search filter settings (date, time, distance, dumpster size, waste types,
 * additional options and a newUser flag) that can be passed as a Serializable and read from
 * Firebase Realtime Database, which skips unknown keys. Field defaults read the waste-type and
 * additional-option lists from the AppManager singleton, so it must be ready before any instance
 * is built. toMap writes the fields out under the string keys that the constants at the end of the
 * file repeat.
 */
package com.galnetix.fmd.models

import com.google.firebase.database.IgnoreExtraProperties
import com.galnetix.fmd.utils.AppManager
import java.io.Serializable

@IgnoreExtraProperties
class FilterOptions : Serializable {
    var date: AvailableModel? = null
    var time: AvailableModel? = null
    var distance = 100f
    var dumpsterSize = 1f
    /**
     * Every known waste type starts enabled, so a fresh filter matches all types.
     */
    var wasteType: MutableMap<String, Boolean> =
        AppManager.getInstance().wasteTypes.map { it to true }.toMap().toMutableMap()
    /**
     * Every additional option starts disabled.
     */
    var additional: MutableMap<String, Boolean> =
        AppManager.getInstance().additionalOptions.map { it to false }.toMap().toMutableMap()
    var newUser = true

    constructor(
        date: AvailableModel?,
        time: AvailableModel?,
        distance: Float?,
        dumpsterSize: Float,
        wasteType: MutableMap<String, Boolean>?,
        additional: MutableMap<String, Boolean>?
    ) {
        this.date = date
        this.time = time
        // A null distance keeps the default of 100.
        distance?.let { this.distance = distance }
        this.dumpsterSize = dumpsterSize
        // The caller's map is copied, so later edits to it don't change this filter; a null map
        // rebuilds the all-enabled default.
        wasteType?.let { this.wasteType = wasteType.toMutableMap() }
            ?: run {
                this.wasteType =
                    AppManager.getInstance().wasteTypes.map { it to true }.toMap().toMutableMap()
            }
        additional?.let { this.additional = additional.toMutableMap() }
            ?: run {
                this.additional =
                    AppManager.getInstance().additionalOptions.map { it to false }.toMap()
                        .toMutableMap()
            }
    }


    /**
     * Leaves every field at its default, giving Firebase the no-argument constructor it needs to
     * map stored data.
     */
    constructor()

    fun toMap(): Map<String, Any> {
        // A null date or time is written as an empty map rather than being left out.
        val dateMap = date?.toMap() ?: mapOf<String, Any>()
        val timeMap = time?.toMap() ?: mapOf<String, Any>()
        return mapOf(
            "date" to dateMap,
            "time" to timeMap,
            "distance" to distance,
            "dumpsterSize" to dumpsterSize,
            "wasteType" to wasteType,
            "additional" to additional,
            "newUser" to newUser
        )
    }
}


/**
 * These keys match the ones used in toMap.
 */
const val filterOptionTypeTYPE = "wasteType"
const val filterOptionTypeTIME = "time"
const val filterOptionTypeDISTANCE = "distance"
const val filterOptionTypeSIZE = "dumpsterSize"
const val filterOptionTypeADDITIONAL = "additional"
const val filterOptionTypeDATE = "date"
const val filterOptionIsNew = "newUser"
