/*
 * Enumerates the kinds of alert, with NONE meaning no alert is shown.
 */
package com.galnetix.fmd.utils

enum class AlertType {
    INFO, WARNING, NONE
}
