/*
 * Holds a stored card's number, CVV, expiry and issuer name. It is Serializable and ignores
 * unknown Firebase properties. The issuer name is private, so it leaves the object only through
 * the update map. Expiry month and year are parsed on demand from the expire string.
 */
package com.galnetix.fmd.models

import com.google.firebase.database.IgnoreExtraProperties
import java.io.Serializable

@IgnoreExtraProperties
class UserCreditCardModel() : Serializable {

    var isDefault = true
    var number: String? = null
    var cvv: String? = null
    var expire: String? = null
    private var issueName: String? = null

    constructor(number: String?, cvv: String?, expire: String, issueName: String?, isDefault:Boolean) : this() {
        this.number = number
        this.cvv = cvv
        this.expire = expire
        this.issueName = issueName
        this.isDefault = isDefault
    }

    // expire is stored as "MM/YY"
    val expireMonth: Int? get() {
        // The value is split on "/" and parsed; "07/26" gives 7, and a null expire or a
        // non-numeric part gives null.
        return expire?.split("/")?.get(0)?.toIntOrNull()
    }

    val expireYear: Int? get() {
        // "07/26" gives 26.
        return expire?.split("/")?.get(1)?.toIntOrNull()
    }

    /**
     * The keys match the property names; isDefault is included as its current Boolean value.
     */
    fun toMapForUpdate(): Map<String, Any?> {
        return mapOf(
            "number" to number,
            "cvv" to cvv,
            "expire" to expire,
            "issueName" to issueName,
            "isDefault" to isDefault
        )
    }
}
