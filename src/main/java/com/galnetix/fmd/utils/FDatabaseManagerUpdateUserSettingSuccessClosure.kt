/*
 * Reports a finished user-setting update as complete(true, null), since the write yields no
 * result.
 */
package com.galnetix.fmd.utils

import com.google.android.gms.tasks.OnSuccessListener

internal class FDatabaseManagerUpdateUserSettingSuccessClosure(
    private val complete: (success: Boolean, message: String?) -> Unit
) : OnSuccessListener<Void?> {

    override fun onSuccess(result: Void?) {
        complete(true, null)
    }
}
