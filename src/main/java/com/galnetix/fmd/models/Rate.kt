/*
 * Serializable pair of a float rate and an integer count, numbers, both zero after the empty
 * constructor.
 */
package com.galnetix.fmd.models

import com.google.firebase.database.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
class Rate : Serializable {
    var rate = 0f
    var numbers = 0

    constructor(rate: Float, numbers: Int) : this() {
        this.rate = rate
        this.numbers = numbers
    }

    constructor()
}
