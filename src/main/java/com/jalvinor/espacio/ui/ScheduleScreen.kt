package com.jalvinor.espacio.ui

import androidx.compose.runtime.Composable
import com.jalvinor.espacio.data.PortalApi

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ScheduleScreen(api: PortalApi) {
    ScreenColumn { PortalCard(AppSection.SCHEDULE.title) {} }
}
