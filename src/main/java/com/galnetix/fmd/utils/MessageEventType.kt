/*
 * Kinds of events that a MessageEvent can carry.
 */
package com.galnetix.fmd.utils

enum class MessageEventType {
    LOGGED_IN, UPDATE_DISTANCE, LOGGED_OUT
}
