/*
 * Pairs a login token with the employee record it belongs to.
 */
package com.jalvinor.espacio.model

data class LoginResultUi(
    val token: String,
    val employee: MobileEmployee
)
