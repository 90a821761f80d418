/*
 * Signs in with a Microsoft access token against the portal at baseUrl, then persists the returned
 * token and publishes the session and employee to shared states. The loading flag brackets the
 * whole attempt, and any failure's message goes to startupError.
 */
package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState

import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.data.SavedSession
import com.jalvinor.espacio.data.SessionStore
import com.jalvinor.espacio.model.MobileEmployee

suspend fun loginWithMicrosoft(
    loadingSession: MutableState<Boolean>,
    startupError: MutableState<String?>,
    baseUrl: String,
    accessToken: String,
    sessionStore: SessionStore,
    session: MutableState<SavedSession?>,
    employee: MutableState<MobileEmployee?>
) {
    loadingSession.value = true
    startupError.value = null
    try {
        val login = PortalApi(baseUrl).loginWithMicrosoft(accessToken)
        // Saving precedes the state updates, so a failed save leaves session and employee
        // unchanged.
        sessionStore.save(baseUrl, login.token)
        session.value = SavedSession(baseUrl, login.token)
        employee.value = login.employee
    } catch (error: Throwable) {
        startupError.value = error.message
    }
    // Reached after both success and a caught failure.
    loadingSession.value = false
}
