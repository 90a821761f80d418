/*
 * Holds the package name, signing hash and the sign-in redirect URI built from them.
 */
package com.jalvinor.espacio.auth

data class MicrosoftAuthDebugInfo(
    val packageName: String,
    val signatureHash: String,
    val redirectUri: String
)
