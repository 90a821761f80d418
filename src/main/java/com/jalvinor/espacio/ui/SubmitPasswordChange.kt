package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi

/** Changes the password; on success clears both fields and says so, else shows the error. */
internal suspend fun submitPasswordChange(
    api: PortalApi,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    message: MutableState<String?>,
    error: MutableState<String?>,
) {
    message.value = null
    error.value = null
    runCatching { api.changePassword(currentPassword.value, newPassword.value) }
        .onSuccess {
            currentPassword.value = ""
            newPassword.value = ""
            message.value = "Contraseña actualizada."
        }.onFailure { error.value = it.message ?: "No se pudo cambiar la contraseña." }
}
