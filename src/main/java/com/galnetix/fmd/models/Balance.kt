/*
 * Holds balance totals as nullable floats and exports them for a map update.
 */
package com.galnetix.fmd.models

import java.io.Serializable

class Balance : Serializable {

    var currentValue: Float? = 0f
    var allValue: Float? = 0f
    var allwithDraw: Float? = 0f

    /**
     * Scales the current value by 0.81818175 to two decimals; a null value formats as "null".
     */
    fun getBalanceString(): String? = "%.2f".format(currentValue?.times(0.81818175f))

    fun toMapForUpdate(): Map<String, Any?> {
        return mapOf(
                "currentValue" to currentValue,
                "allValue" to allValue,
                "allwithDraw" to allwithDraw
        )
    }

}
