/*
 * Decides at the root between the login form and the signed-in app, starting from an optional
 * saved session. A saved server address and token are checked once by fetching the profile. Only a
 * successful fetch fills the shared session and employee states, and together they choose the
 * branch. While signed in, chat polling runs in a keyed effect for employees who receive
 * notifications, and logout is launched from this root scope.
 */
package com.jalvinor.espacio

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.data.SavedSession
import com.jalvinor.espacio.data.SessionStore
import com.jalvinor.espacio.model.MobileEmployee
import com.jalvinor.espacio.notifications.AppNotificationManager
import com.jalvinor.espacio.notifications.pollChatNotifications
import com.jalvinor.espacio.ui.AppShell
import com.jalvinor.espacio.ui.LoginScreen
import com.jalvinor.espacio.ui.clearSession
import com.jalvinor.espacio.ui.theme.EspacioTheme
import kotlinx.coroutines.launch

/**
 * Restores a saved session (reloading the employee from the server) or shows the login form; once
 * signed in, shows the app shell.
 */
@Composable
fun AppRoot() {
    EspacioTheme {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val sessionStore = remember { SessionStore(context.applicationContext) }
        val notifications = remember { AppNotificationManager(context.applicationContext).apply { ensureChannels() } }
        val session = remember { mutableStateOf<SavedSession?>(null) }
        val employee = remember { mutableStateOf<MobileEmployee?>(null) }
        // Starts true only when a session is stored, so LoginScreen can show that a restore is
        // under way; the effect below sets it false whether the restore succeeds or fails.
        val loadingSession = remember { mutableStateOf(sessionStore.saved != null) }
        val startupError = remember { mutableStateOf<String?>(null) }
        // Keyed on Unit, so the restore runs once while AppRoot stays composed. A failed profile
        // fetch leaves session and employee null, which keeps the login branch with startupError
        // set.
        LaunchedEffect(Unit) {
            val saved = sessionStore.saved ?: return@LaunchedEffect
            runCatching { PortalApi(saved.baseUrl, saved.token).getProfile() }
                .onSuccess {
                    session.value = saved
                    employee.value = it
                }
                .onFailure { startupError.value = it.message ?: "No se pudo restaurar la sesión." }
            loadingSession.value = false
        }
        val current = session.value
        val signedIn = employee.value
        // Both states must be set; a session without a loaded employee still shows the login
        // screen.
        if (current != null && signedIn != null) {
            // The client is rebuilt only when the session object changes, not on every
            // recomposition.
            val api = remember(current) { PortalApi(current.baseUrl, current.token) }
            // Restarts when the client or the notification flag changes, and is cancelled when
            // this branch leaves composition (for example on logout), which ends the endless
            // polling loop.
            LaunchedEffect(api, signedIn.receivesNotifications) {
                if (signedIn.receivesNotifications) pollChatNotifications(api, notifications)
            }
            AppShell(
                api = api,
                employee = signedIn,
                onProfileChanged = { employee.value = it },
                onLogout = { scope.launch { clearSession(sessionStore, session, employee) } },
            )
        } else {
            LoginScreen(sessionStore, session, employee, loadingSession, startupError)
        }
    }
}
