/*
 * A plain record of a payment: the paying user, the dumpster, the nonce map, the price and the
 * time.
 */
package com.galnetix.fmd.models

import java.util.HashMap

class TransactionHistory : BaseModel(){
    var userId = ""
    var dumpster: String? = null

    var paymentNonce: HashMap<String, String>? = null
    var price: String? = null

    var time: Long = 0
}
