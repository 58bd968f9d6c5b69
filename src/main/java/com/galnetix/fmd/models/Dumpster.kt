/*
 * Represents a dumpster listing stored in Firebase Realtime Database, with address, capacity,
 * availability, images, rating, rents and price. copy builds a new instance through the full
 * constructor, updateWith merges another instance with the same key into this one, and
 * toMapForUpdate produces the field map for a partial write. The remaining methods derive display
 * strings, the dumpee price and the rent ids.
 */
package com.galnetix.fmd.models

import com.google.firebase.database.IgnoreExtraProperties
import com.galnetix.fmd.utils.AppManager
import com.galnetix.fmd.utils.calculateDistance

import java.util.Date

@IgnoreExtraProperties
class Dumpster : BaseModel {
    var userId: String? = null
    var address: String? = null
    var city: String? = null
    var state: String? = null
    var zip: String? = null
    var location: LatLng? = null
    /**
     * Capacity and free space, shown as yards by sizeString; a new listing starts with both at 30.
     */
    var maxSize: Float = 30f
    var availableSize: Float = 30f
    /**
     * Maps a waste type name to whether it applies; only true entries reach typeString.
     */
    var type: HashMap<String, Boolean>? = null
    var availableDate: AvailableModel? = null
    var availableTime: AvailableModel? = null
    var availableUnload:Boolean = true
    var availablePickup:Boolean = true
    var images: List<DumpsterImage>? = null
    var createdAt: Long = 0
    var updatedAt: Long = 0
    var enable: Boolean = false
    var rate: Rate? = null
    var user: CustomUser = CustomUser()
    /**
     * Only the keys are read here, through rentIds.
     */
    var rents: HashMap<String, Boolean>? = null
    /**
     * Base price; when null, priceForDumpee falls back to 30.
     */
    var unitPrice: Float? = null

    constructor() : super()

    constructor(
        userId: String,
        address: String,
        city: String,
        state: String,
        zip: String,
        location: LatLng,
        maxSize: Float,
        availableSize: Float,
        type: HashMap<String, Boolean>?,
        availableDate: AvailableModel,
        availableTime: AvailableModel,
        availableUnload: Boolean,
        availablePickup: Boolean,
        images: List<DumpsterImage>,
        createdAt: Long,
        updatedAt: Long,
        enable: Boolean,
        rate: Rate?,
        unitPrice: Float?
    ) {
        this.userId = userId
        this.userId = userId
        this.address = address
        this.city = city
        this.state = state
        this.zip = zip
        this.location = location
        this.maxSize = maxSize
        this.availableSize = availableSize
        this.type = type
        this.availableDate = availableDate
        this.availableTime = availableTime
        this.availableUnload = availableUnload
        this.availablePickup = availablePickup
        this.images = images
        this.createdAt = createdAt
        this.updatedAt = updatedAt
        this.enable = enable
        this.rate = rate
        this.unitPrice = unitPrice
    }

    /**
     * Every argument defaults to this instance's value. userId, address, city, state, zip,
     * location, type, availableDate and availableTime must be non-null, or the !! below throws
     * NullPointerException.
     */
    fun copy(
        key: String = this.key,
        userId: String? = this.userId,
        address: String? = this.address,
        city: String? = this.city,
        state: String? = this.state,
        zip: String? = this.zip,
        location: LatLng? = this.location,
        maxSize: Float = this.maxSize,
        availableSize: Float = this.availableSize,
        type: HashMap<String, Boolean>? = this.type,
        availableDate: AvailableModel? = this.availableDate,
        availableTime: AvailableModel? = this.availableTime,
        availableUnload: Boolean = this.availableUnload,
        availablePickup: Boolean = this.availablePickup,
        images: List<DumpsterImage>? = this.images,
        createdAt: Long = this.createdAt,
        updatedAt: Long = this.updatedAt,
        enable: Boolean = this.enable,
        rate: Rate? = this.rate,
        rents: HashMap<String, Boolean>? = this.rents,
        unitPrice: Float? = this.unitPrice
    ): Dumpster {
        val updUnitPrice = unitPrice
        val updRate = rate
        val updRents = rents
        val updDumpsterType = type
        // Location and the two availability models get fresh copies, while type, rate, rents and
        // images are passed on as the same references.
        val updLocation = location?.copy()
        val updAvailableDate = availableDate?.copy()
        val updAvailableTime = availableTime?.copy()
        // Null images become an empty list, because the constructor needs a non-null list.
        val updImages = images ?: emptyList()
        return Dumpster(
            userId!!,
            address!!,
            city!!,
            state!!,
            zip!!,
            updLocation!!,
            maxSize,
            availableSize,
            updDumpsterType!!,
            updAvailableDate!!,
            updAvailableTime!!,
            availableUnload,
            availablePickup,
            updImages,
            createdAt,
            updatedAt,
            enable,
            updRate,
            updUnitPrice
        ).also {
            // The constructor takes neither key nor rents, so both are set on the new instance
            // afterwards.
            it.key = key
            it.rents = updRents
        }
    }

    /**
     * Null parts render as the text "null", so "Main St" with no zip ends in " null".
     */
    fun fullAddress(): String {
        return String.format("%s, %s, %s %s", address, city, state, zip)
    }

    /**
     * Adds ten percent to the base price: a unitPrice of 20 gives 22, and a null one gives 33.
     */
    fun priceForDumpee(): Float {
        return (unitPrice ?: 30f) * 11 / 10f
    }

    /**
     * Returns "-" unless both the current location and the dumpster's location are known;
     * otherwise the distance is formatted to two decimals, such as "3.14 miles away".
     */
    fun distanceFromCurrentLocation(): String {
        var dist = "-"
        val currentLocation = AppManager.getInstance().currentLocation
        val dumpsterLocation = location
        if (currentLocation != null && dumpsterLocation != null) {
            dist = String.format("%.2f miles away", calculateDistance(currentLocation, dumpsterLocation))
        }
        return dist
    }

    /**
     * Does nothing when the keys differ. Fields are assigned from the other instance without
     * copying, so both then share the same maps, lists and nested models.
     */
    fun updateWith(dumpster: Dumpster) {
        if (key == dumpster.key) {
            userId = dumpster.userId
            address = dumpster.address
            city = dumpster.city
            state = dumpster.state
            zip = dumpster.zip
            location = dumpster.location
            maxSize = dumpster.maxSize
            availableSize = dumpster.availableSize
            type = dumpster.type
            availableDate = dumpster.availableDate
            availableTime = dumpster.availableTime
            availableUnload = dumpster.availableUnload
            availablePickup = dumpster.availablePickup
            images = dumpster.images
            createdAt = dumpster.createdAt
            updatedAt = dumpster.updatedAt
            enable = dumpster.enable
            rate = dumpster.rate
            rents = dumpster.rents
            unitPrice = dumpster.unitPrice
        }
    }

    /**
     * Leaves out userId, images, createdAt, enable, rate and rents, so a write with this map does
     * not touch them. Nested models become maps through toMap, and updatedAt is set to the current
     * time in milliseconds at the moment of the call.
     */
    fun toMapForUpdate(): Map<String, Any?> {
        val updates = mapOf(
            "address" to address,
            "city" to city,
            "state" to state,
            "zip" to zip,
            "location" to location?.toMap(),
            "maxSize" to maxSize,
            "availableSize" to availableSize,
            "type" to type,
            "availableDate" to availableDate?.toMap(),
            "availableTime" to availableTime?.toMap(),
            "availableUnload" to availableUnload,
            "availablePickup" to availablePickup,
            "updatedAt" to Date().time,
            "unitPrice" to unitPrice
        )

        return updates
    }

    /**
     * Uses Float's text form, so it gives for example "12.5 yards (of 30.0 yards)".
     */
    fun sizeString(): String? {
        return "$availableSize yards (of $maxSize yards)"
    }

    /**
     * Returns null when type is null. For example {"wood": true, "metal": false} gives "wood", and
     * the order of several names follows the HashMap's iteration order.
     */
    fun typeString(): String? {
        return type?.filter { it.value }?.keys?.joinToString(", ", "", "")
    }

    /**
     * Returns an empty list when rents is null.
     */
    fun rentIds(): List<String> {
        return rents?.keys?.toList() ?: listOf()
    }
}
