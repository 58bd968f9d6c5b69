/*
 * Returns a new list of verification error string resource ids on each call. The order is fixed,
 * from first name through SSN last four and address to state.
 */
package com.galnetix.fmd.fragment.dumpster

import com.galnetix.fmd.R

internal object VerifyFragmentErrorsInitializerClosure : () -> List<Int> {
    override fun invoke(): List<Int> {
        return listOf(
                R.string.verify_error_first_name,
                R.string.verify_error_last_name,
                R.string.verify_error_ssn_4_last,
                R.string.verify_error_city,
                R.string.verify_error_address,
                R.string.verify_error_post_code,
                R.string.verify_error_state)
    }
}
