/*
 * Returns the single FDatabaseManager held by its Holder object on every call.
 */
package com.galnetix.fmd.utils

internal object FDatabaseManagerCompanionInstanceClosure : () -> FDatabaseManager {
    override fun invoke(): FDatabaseManager {
        return FDatabaseManager.Holder.INSTANCE
    }
}
