/*
 * Links a dumpster key to an optional dumpee, starting as SENT_REQUEST with createdAt set in epoch
 * milliseconds at construction.
 */
package com.galnetix.fmd.models

import com.google.firebase.database.IgnoreExtraProperties
import java.io.Serializable
import java.util.Date

@IgnoreExtraProperties
class Contract(var dumpsterKey: String = "") : Serializable {
    var dumpeeKey: String? = null
    var status: ContractStatus = ContractStatus.SENT_REQUEST
    var price: Float? = null
    var createdAt: Long = Date().time
    var startedAt: Long? = null
    var completedAt: Long? = null
}
