/*
 * Event that carries the single Dumpster whose change is being reported.
 */
package com.galnetix.fmd.utils

import com.galnetix.fmd.models.Dumpster

data class DumpsterChangeEvent(
    val dumpster: Dumpster
)
