/*
 * Tells whether credentials are being used to log in or to register.
 */
package com.galnetix.fmd.utils

enum class CredentialType {
    LOGIN, REGISTER
}
