/*
 * Holds a user's profile, contact details, password, payment links and filter settings as a
 * Serializable model that Firebase Realtime Database can read and write, ignoring stored
 * properties it does not declare. Two helpers build display strings from the stored name and phone
 * digits.
 */
package com.galnetix.fmd.models

import com.google.firebase.database.IgnoreExtraProperties

import java.io.Serializable

@IgnoreExtraProperties
class CustomUser : Serializable {
    var uid: String? = null
    var email: String = ""
    var phoneNumber: String = ""
    var profilePhoto: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var password: String = ""
    var filterOptions = FilterOptions()
    var stripeAccount: String? = null
    var creditCard: UserCreditCardModel? = null
    var dumpeeRate: Rate? = null
    var enabled = false

    constructor(email: String, phoneNumber: String, password: String) {
        this.email = email
        this.phoneNumber = phoneNumber
        this.password = password
    }

    constructor() {}

    var balance: Balance? = null

    /**
     * Missing names become empty strings, so a user with neither name gives a single space.
     */
    fun fullName(): String? {
        return firstName.orEmpty() + " " + lastName.orEmpty()
    }

    /**
     * A group of three is split off only while more than three characters remain; for example
     * "15551234567" gives "1 (555) 123-4567", and "5551234" gives "(555) 123-4".
     */
    fun formattedPhoneNumber(): String? {
        var phone = phoneNumber
        val builder = StringBuilder()
        val length = phone.length
        var i = 0
        if (phone.startsWith("1")) {
            builder.append("1 ")
            i = 1
        }
        if (length - i > 3) {
            builder.append("(").append(phone.substring(i, i + 3)).append(") ")
            i += 3
        }
        if (length - i > 3) {
            builder.append(phone.substring(i, i + 3)).append("-")
            i += 3
        }
        if (length > i) {
            builder.append(phone.substring(i))
        }

        phone = builder.toString()
        return phone
    }
}
