package com.galnetix.fmd.utils

internal object FDatabaseManagerCompanionInstanceClosure2 : () -> FDatabaseManager {
    override fun invoke(): FDatabaseManager {
        return FDatabaseManager.Holder.INSTANCE
    }
}
