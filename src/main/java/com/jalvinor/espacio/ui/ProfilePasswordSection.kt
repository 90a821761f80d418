/*
 * Shows the password-change part of a profile screen from state holders that the caller owns. The
 * class only reads and writes the MutableState values it is given, so other holders of them see
 * the same state. Content extends ColumnScope, so it must be called inside a Column. Local
 * accounts get two masked fields and a button that launches submitPasswordChange in the given
 * scope; all other accounts get a notice instead.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.MobileEmployee
import com.jalvinor.espacio.ui.theme.Mint400
import com.jalvinor.espacio.ui.theme.Slate400
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ProfilePasswordSection(
    private val scope: CoroutineScope,
    private val api: PortalApi,
    private val employee: MutableState<MobileEmployee?>,
    private val currentPassword: MutableState<String>,
    private val newPassword: MutableState<String>,
    private val message: MutableState<String?>,
    private val error: MutableState<String?>,
) {
    @Composable
    fun ColumnScope.Content() {
        // Only locally authenticated accounts can change their password in the app
        if (employee.value?.authProvider == "local") {
            OutlinedTextField(currentPassword.value, { currentPassword.value = it }, Modifier.fillMaxWidth(), label = { Text("Contraseña actual") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            OutlinedTextField(newPassword.value, { newPassword.value = it }, Modifier.fillMaxWidth(), label = { Text("Nueva contraseña") }, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            // The message is drawn only when it is non-null; the error holder is passed on to
            // submitPasswordChange but is not drawn in this section.
            message.value?.let { Text(it, color = Mint400) }
            // Each click starts a new coroutine. The fields are passed as holders rather than as
            // values, so submitPasswordChange reads the text as it is when the coroutine runs.
            Button(onClick = { scope.launch { submitPasswordChange(api, currentPassword, newPassword, message, error) } }, modifier = Modifier.fillMaxWidth()) {
                Text("Actualizar contraseña")
            }
        } else {
            Text("Esta cuenta usa Microsoft 365. El cambio de contraseña debe hacerse desde Microsoft.", color = Slate400)
        }
    }
}
