package com.galnetix.fmd.fragment.dumpee

internal object DumpsterRentFragmentOnViewCreatedClosure6x1x1 : () -> Unit {
    override fun invoke() {
        // no op
    }
}
