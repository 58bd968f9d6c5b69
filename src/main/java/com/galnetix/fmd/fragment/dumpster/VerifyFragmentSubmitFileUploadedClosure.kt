/*
 * Passes an uploaded file's result string, with the captured stripeId, to the fragment's
 * sendVerify.
 */
package com.galnetix.fmd.fragment.dumpster

internal class VerifyFragmentSubmitFileUploadedClosure(private val stripeId: String, private val fragment: VerifyFragment) : (String) -> Unit {
    override fun invoke(it: String) {
        fragment.sendVerify(it, stripeId)
    }
}
