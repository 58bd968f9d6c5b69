/*
 * Lifecycle states of a Contract, which starts at SENT_REQUEST.
 */
package com.galnetix.fmd.models

enum class ContractStatus {
    SENT_REQUEST,
    ACCEPTED,
    DECLINED,
    STARTED,
    PARSED,
    CANCELLED,
    REPORTED,
    COMPLETED,
    UNKNOWN;
}
