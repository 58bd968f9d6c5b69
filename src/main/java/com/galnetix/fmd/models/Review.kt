/*
 * Holds one user's rating of another user, tied to a dumpster and a rent by their ids. It carries
 * the five ratings, their average, an optional comment and a creation time. The Parcel constructor
 * reads fields in the order writeToParcel writes them, so a Review can be passed between Android
 * components. The user, writer and dumpster objects are never written to the parcel and come back
 * null.
 */
package com.galnetix.fmd.models

import android.os.Parcel
import android.os.Parcelable
import com.google.firebase.database.IgnoreExtraProperties
import java.util.Date

/**
 * When Firebase maps a database record onto this class, it ignores any property that has no
 * matching field here.
 */
@IgnoreExtraProperties
class Review() : BaseModel(), Parcelable {

    /**
     * Both secondary constructors set these ids. Reading one before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var writerId : String
    lateinit var userId : String
    lateinit var dumpsterId : String
    lateinit var rentId: String

    // ratings given by the writer; totalRate is their average
    var communication : Float = 0f
    var professionalism: Float = 0f
    var workAgain: Float = 0f
    var paymentPromptness: Float = 0f
    var claritySpecification: Float = 0f
    var totalRate: Float = 0f

    var comment : String? = null

    /**
     * Milliseconds since the epoch, taken from Date().time in the rating constructor; it stays 0
     * otherwise.
     */
    var createdAt : Long = 0

    /**
     * These are not part of the parcel and must be filled in separately after a Review is rebuilt.
     */
    var user : CustomUser? = null
    var writer: CustomUser? = null
    var dumpster: Dumpster? = null

    /**
     * Each read must match writeToParcel in position and type, so any field added to one method
     * must go at the same place in the other.
     */
    constructor(source: Parcel) : this() {
        key = source.readString()
        writerId =source.readString()
        userId = source.readString()
        dumpsterId = source.readString()
        rentId = source.readString()
        communication = source.readFloat()
        professionalism = source.readFloat()
        workAgain = source.readFloat()
        paymentPromptness = source.readFloat()
        claritySpecification = source.readFloat()
        totalRate = source.readFloat()
        comment = source.readString()
        createdAt = source.readLong()
    }

    constructor(writerId: String, userId: String, dumpsterKey: String, rentKey: String, communication:Float, professionalism:Float,
                workAgain:Float, paymentPromptness:Float,claritySpecification:Float, comment:String?) : this() {
        this.writerId = writerId
        this.userId = userId
        this.dumpsterId = dumpsterKey
        this.rentId = rentKey
        this.communication = communication
        this.professionalism = professionalism
        this.workAgain = workAgain
        this.paymentPromptness = paymentPromptness
        this.claritySpecification = claritySpecification
        // For example, ratings 5, 4, 3, 4 and 4 give 20 / 5 = 4.0. Only this constructor computes
        // the average; the Parcel constructor restores the stored value.
        this.totalRate = (communication + professionalism + workAgain + paymentPromptness + claritySpecification) / 5

        this.comment = comment

        this.createdAt = Date().time
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * If dest is null, nothing is written.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeString(key)
        dest?.writeString(writerId)
        dest?.writeString(userId)
        dest?.writeString(dumpsterId)
        dest?.writeString(rentId)
        dest?.writeFloat(communication)
        dest?.writeFloat(professionalism)
        dest?.writeFloat(workAgain)
        dest?.writeFloat(paymentPromptness)
        dest?.writeFloat(claritySpecification)
        dest?.writeFloat(totalRate)
        dest?.writeString(comment)
        dest?.writeLong(createdAt)
    }

    /**
     * Android uses CREATOR to rebuild a Review from a parcel; newArray returns an array filled
     * with nulls.
     */
    companion object CREATOR : Parcelable.Creator<Review> {
        override fun createFromParcel(source: Parcel): Review = Review(source)
        override fun newArray(size: Int): Array<Review?> = arrayOfNulls(size)
    }
}
