/*
 * Runs the Office 365 sign-in, keeping microsoftBusy true while it runs. On success the returned
 * string goes with baseUrl to onMicrosoftLogin. On failure microsoftInfo gets the error message
 * plus an optional redirect URI line.
 */
package com.jalvinor.espacio.ui

import android.app.Activity
import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.auth.MicrosoftAuthDebugInfo
import com.jalvinor.espacio.auth.MicrosoftAuthManager

suspend fun loginMicrosoftSignIn(
    microsoftBusy: MutableState<Boolean>,
    microsoftInfo: MutableState<String?>,
    activity: Activity,
    onMicrosoftLogin: (String, String) -> Unit,
    baseUrl: String,
    authDebugInfo: MicrosoftAuthDebugInfo?
) {
    microsoftBusy.value = true
    microsoftInfo.value = null
    runCatching { MicrosoftAuthManager(activity).signIn() }
        .onSuccess { onMicrosoftLogin(baseUrl, it) }
        .onFailure {
            // The redirect URI line is added only when debug info was given; otherwise orEmpty
            // contributes nothing.
            val debug = authDebugInfo?.let { info ->
                "\nRedirect URI Android: ${info.redirectUri}"
            }.orEmpty()
            microsoftInfo.value = (it.message ?: "Error al iniciar sesión con Office 365.") + debug
        }
    // Runs after either outcome, since runCatching keeps a failure from skipping it.
    microsoftBusy.value = false
}
