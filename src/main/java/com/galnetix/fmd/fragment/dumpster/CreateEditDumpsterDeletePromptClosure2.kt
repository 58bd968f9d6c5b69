package com.galnetix.fmd.fragment.dumpster

internal object CreateEditDumpsterDeletePromptClosure2 : () -> Unit {

    override fun invoke() {
        //do nothing
    }
}
