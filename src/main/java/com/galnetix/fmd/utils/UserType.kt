/*
 * Three user kinds: DUMPEE, DUMPSTER and ADMIN.
 */
package com.galnetix.fmd.utils

enum class UserType {
    DUMPEE, DUMPSTER, ADMIN
}
