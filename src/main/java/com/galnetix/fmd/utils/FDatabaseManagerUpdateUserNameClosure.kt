/*
 * Reports a successful task as complete(true, null); only the success side is implemented, so a
 * failed task does not call complete from here.
 */
package com.galnetix.fmd.utils

import com.google.android.gms.tasks.OnSuccessListener

internal class FDatabaseManagerUpdateUserNameClosure(
    private val complete: (success: Boolean, message: String?) -> Unit
) : OnSuccessListener<Void?> {

    override fun onSuccess(result: Void?) {
        complete(true, null)
    }
}
