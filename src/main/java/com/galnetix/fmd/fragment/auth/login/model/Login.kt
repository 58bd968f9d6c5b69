/*
 * Holds the user name, password and user type fields, all optional.
 */
package com.galnetix.fmd.fragment.auth.login.model

data class Login(
    val userName: String? = null,
    val password: String? = null,
    val userType: String? = null
)
