/*
 * Callback that does nothing when invoked, for callers that require one.
 */
package com.galnetix.fmd.fragment.dumpee

internal object DumpsterRentFragmentOnViewCreatedDoNothingClosure : () -> Unit {
    override fun invoke() {
        // no op
    }
}
