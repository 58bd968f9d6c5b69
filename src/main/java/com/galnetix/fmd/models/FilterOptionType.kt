/*
 * Lists the kinds of filter option, plus an UNKNOWN value.
 */
package com.galnetix.fmd.models

enum class FilterOptionType {
    DATE,
    TIME,
    DISTANCE,
    DUMPSTER_SIZE,
    WASTE_TYPE,
    ADDITIONAL,
    UNKNOWN
}
