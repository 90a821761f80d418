package com.jalvinor.espacio.ui

import androidx.compose.runtime.Composable
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.MobileEmployee

@Suppress("UNUSED_PARAMETER")
@Composable
internal fun ProfileScreen(api: PortalApi, onProfileChanged: (MobileEmployee) -> Unit) {
    ScreenColumn { PortalCard(AppSection.PROFILE.title) {} }
}
