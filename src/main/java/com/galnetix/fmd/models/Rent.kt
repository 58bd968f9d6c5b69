/*
 * Rent record keyed through BaseModel, holding ids, size, waste types, price, timestamps and
 * review ids, plus Dumpster and CustomUser objects that updateWith never copies. Fields marked
 * lateinit throw if read before they are set.
 */
package com.galnetix.fmd.models

import com.google.firebase.database.IgnoreExtraProperties
import java.util.Date

@IgnoreExtraProperties
class Rent : BaseModel {
    var newRent: Boolean = true

    lateinit var dumpsterId: String
    lateinit var userId: String
    lateinit var dumpeeId: String
    var dumpSize: Float = 0.0f
    var priceString: String = ""
        get() {
            return String.format("%.2f", price)
        }
    lateinit var wasteType: HashMap<String, Boolean>
    var rentDate: Long = 0L
    var price: Float = 0.0f
    var rentImages: MutableList<DumpsterImage>? = null
    var completeDate: Long? = null
    var reviewId: String? = null
    var dumpeeReviewId: String? = null

    var dumpster: Dumpster? = null
    var dumpsterUser: CustomUser? = null
    var dumpee: CustomUser? = null


    constructor(
        dumpsterId: String,
        userId: String,
        dumpeeId: String,
        dumpSize: Float,
        wasteType: HashMap<String, Boolean>,
        unitPrice: Float
    ) : this() {
        this.dumpsterId = dumpsterId
        this.userId = userId
        this.dumpeeId = dumpeeId
        this.dumpSize = dumpSize
        this.wasteType = wasteType
        // The rent date is the creation time in epoch milliseconds.
        this.rentDate = Date().time
        // Price is size times unit price, e.g. 2.5 × 15.0 gives 37.5.
        this.price = (this.dumpSize * unitPrice)
    }

    constructor() : super()

    fun updateWith(rent: Rent) {
        // A Rent with a different key is silently ignored; newRent and the linked objects are
        // never copied.
        if (rent.key == key) {
            dumpsterId = rent.dumpsterId
            userId = rent.userId
            dumpeeId = rent.dumpeeId
            dumpSize = rent.dumpSize
            price = rent.price
            wasteType = rent.wasteType
            rentDate = rent.rentDate
            rentImages = rent.rentImages
            completeDate = rent.completeDate
            reviewId = rent.reviewId
            dumpeeReviewId = rent.dumpeeReviewId
        }
    }

    fun wasteTypeString(): String {
        // Every key is listed, including those mapped to false, in HashMap iteration order.
        return wasteType.keys.toList().joinToString(separator = ", ")
    }
}
