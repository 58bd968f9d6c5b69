/*
 * Event carrying a MessageEventType and an optional payload of any type.
 */
package com.galnetix.fmd.utils

data class MessageEvent(val type: MessageEventType, val value: Any? = null)
