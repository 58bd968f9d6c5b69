/*
 * Defines the dumpster status strings, which Java code sees as static constants of DumpsterKt.
 */
@file:JvmName("DumpsterKt")

package com.galnetix.fmd.models

const val dumpsterStatusFree = "free"
const val dumpsterStatusAccepted = "accepted"
const val dumpsterStatusWorking = "working"
const val dumpsterStatusCompleted = "completed"
const val dumpsterStatusPending = "pending"
const val dumpsterStatusAwarded = "awarded"
