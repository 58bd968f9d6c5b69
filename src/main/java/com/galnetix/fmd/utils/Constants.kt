/*
 * Aliases that key the remembered dumpee and dumpster logins.
 */
package com.galnetix.fmd.utils

class Constants {
    companion object {
        const val DUMPEEALIAS = "DumpeeAlias"
        const val DUMPSTERALIAS = "DumpsterAlias"
    }
}
