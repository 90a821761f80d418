/*
 * Login form for the employee portal: server address, email and password, plus an Office 365
 * sign-in. The field text and the Microsoft busy flag and info message are local to this screen.
 * The session, employee, loading flag and startup error come from the caller; this screen only
 * reads them and passes them to the login helpers. Both paths run in coroutines from the
 * remembered scope. The Microsoft path gets a callback that starts loginWithMicrosoft with the url
 * and access token handed to it.
 */
package com.jalvinor.espacio.ui

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.auth.MicrosoftAuthManager
import com.jalvinor.espacio.data.SavedSession
import com.jalvinor.espacio.data.SessionStore
import com.jalvinor.espacio.model.MobileEmployee
import com.jalvinor.espacio.ui.theme.Navy950
import com.jalvinor.espacio.ui.theme.Red400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import kotlinx.coroutines.launch

/** Sign-in with the portal's address and either a password or Office 365. */
@Composable
internal fun LoginScreen(
    sessionStore: SessionStore,
    session: MutableState<SavedSession?>,
    employee: MutableState<MobileEmployee?>,
    loadingSession: MutableState<Boolean>,
    startupError: MutableState<String?>,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Field values are plain remembered state, lost when the screen leaves composition. Each login
    // reads them when its coroutine starts.
    val baseUrl = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val microsoftBusy = remember { mutableStateOf(false) }
    val microsoftInfo = remember { mutableStateOf<String?>(null) }
    Column(
        Modifier.fillMaxSize().background(Navy950).verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
    ) {
        Text("Espacio", color = Slate300, fontWeight = FontWeight.Bold, fontSize = 28.sp)
        Text("Portal del empleado", color = Slate400)
        OutlinedTextField(baseUrl.value, { baseUrl.value = it }, Modifier.fillMaxWidth(), label = { Text("Servidor") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        OutlinedTextField(email.value, { email.value = it }, Modifier.fillMaxWidth(), label = { Text("Email") }, singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth(), label = { Text("Contraseña") }, singleLine = true, visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
        startupError.value?.let { Text(it, color = Red400) }
        // The spinner follows the caller's loading flag, and the same flag disables both buttons
        // below.
        if (loadingSession.value) {
            CircularProgressIndicator(Modifier.align(Alignment.CenterHorizontally))
        }
        Button(
            onClick = {
                scope.launch {
                    // The server address and email are trimmed; the password is passed exactly as
                    // typed, spaces included.
                    loginWithPassword(loadingSession, startupError, baseUrl.value.trim(), email.value.trim(), password.value, sessionStore, session, employee)
                }
            },
            enabled = !loadingSession.value,
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Entrar") }
        // Disabled while either the Microsoft flow is busy or a session load is running.
        OutlinedButton(
            onClick = {
                scope.launch {
                    // The busy and info states are passed in for the sign-in to report through.
                    // The cast requires the composition's context to be an Activity.
                    loginMicrosoftSignIn(
                        microsoftBusy,
                        microsoftInfo,
                        context as Activity,
                        onMicrosoftLogin = { url, accessToken ->
                            scope.launch { loginWithMicrosoft(loadingSession, startupError, url, accessToken, sessionStore, session, employee) }
                        },
                        baseUrl.value.trim(),
                        runCatching { MicrosoftAuthManager.getDebugInfo(context) }.getOrNull(),
                    )
                }
            },
            enabled = !microsoftBusy.value && !loadingSession.value,
            modifier = Modifier.fillMaxWidth(),
        ) { LoginOutlinedButtonLabel(microsoftBusy) }
        // Any message left in microsoftInfo shows under the button in small grey text.
        microsoftInfo.value?.let { Text(it, color = Slate400, fontSize = 12.sp) }
    }
}
