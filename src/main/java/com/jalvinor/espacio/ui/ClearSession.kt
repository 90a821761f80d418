/*
 * Ends the session by wiping the persisted store, then nulling the shared session and employee
 * states.
 */
package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState

import com.jalvinor.espacio.data.SavedSession
import com.jalvinor.espacio.data.SessionStore
import com.jalvinor.espacio.model.MobileEmployee

suspend fun clearSession(
    sessionStore: SessionStore,
    session: MutableState<SavedSession?>,
    employee: MutableState<MobileEmployee?>
) {
    // If clearing the store throws, both states keep their current values.
    sessionStore.clear()
    session.value = null
    employee.value = null
}
