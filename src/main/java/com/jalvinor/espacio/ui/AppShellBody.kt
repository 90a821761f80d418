/*
 * Fills the app's content area with the screen for the selected section and cross-fades when the
 * section changes. Because the body reads currentSection's value, writing a new AppSection
 * elsewhere recomposes it, and AnimatedContent fades the old screen out while the new one fades
 * in. Every screen gets the shared PortalApi. Only the home screen also gets the employee, and
 * only the profile screen can send an edited employee back through onProfileChanged.
 */
package com.jalvinor.espacio.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.MobileEmployee
import com.jalvinor.espacio.ui.theme.Navy800
import com.jalvinor.espacio.ui.theme.Navy900

@Composable
internal fun AppShellBody(
    innerPadding: PaddingValues,
    currentSection: MutableState<AppSection>,
    api: PortalApi,
    employee: MobileEmployee,
    onProfileChanged: (MobileEmployee) -> Unit
) {
    // The padding comes before the background in the chain, so the gradient from Navy900 to
    // Navy800 fills only the area inside innerPadding.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Navy900,
                        Navy800
                    )
                )
            ),
        contentAlignment = Alignment.TopStart
    ) {
        // During a fade, this lambda runs for both the outgoing and the incoming section, so each
        // branch must switch on targetSection and not on currentSection.value, or the old screen
        // would be drawn as the new one.
        AnimatedContent(
            targetState = currentSection.value,
            transitionSpec = {
                fadeIn() togetherWith fadeOut()
            },
            label = "section_transition"
        ) { targetSection ->
            when (targetSection) {
                AppSection.HOME -> AttendanceScreen(api = api, employee = employee)
                AppSection.LEAVE -> LeaveScreen(api = api)
                AppSection.REMOTE -> RemoteScreen(api = api)
                AppSection.DOCUMENTS -> DocumentsScreen(api = api)
                AppSection.IMPUTATIONS -> ImputationsScreen(api = api)
                AppSection.REPORTS -> ReportsScreen(api = api)
                AppSection.PARKING -> ParkingScreen(api = api)
                AppSection.CHAT -> ChatScreen(api = api)
                AppSection.OBJECTIVES -> ObjectivesScreen(api = api)
                AppSection.SCHEDULE -> ScheduleScreen(api = api)
                AppSection.PROFILE -> ProfileScreen(api = api, onProfileChanged = onProfileChanged)
                AppSection.HELP -> HelpScreen(api = api)
            }
        }
    }
}
