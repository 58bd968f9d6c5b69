/*
 * Cancel callback for the delete prompt.
 */
package com.galnetix.fmd.fragment.dumpster

internal object CreateEditDumpsterDeletePromptCancelClosure : () -> Unit {

    override fun invoke() {
        //do nothing
    }
}
