/*
 * Builds the signed-in frame: a modal drawer, a top bar and the body for the current section. Each
 * AppSection gets a DrawerItem whose visibility comes from the employee's flags and capabilities,
 * and only visible items are listed, followed by a logout entry. The current section is one
 * MutableState starting at HOME; drawer clicks write it, and the top bar and body receive the same
 * state to read it. TopBarTitle and NavigationIconContent are small pieces for the top bar.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.MobileEmployee
import com.jalvinor.espacio.ui.theme.Navy900
import com.jalvinor.espacio.ui.theme.Navy950
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import kotlinx.coroutines.launch

/** The drawer with the sections the employee may open, the top bar and the current section. */
@Composable
internal fun AppShell(
    api: PortalApi,
    employee: MobileEmployee,
    onProfileChanged: (MobileEmployee) -> Unit,
    onLogout: () -> Unit,
) {
    // Shared with the top bar so its menu button and the drawer items open and close the same
    // drawer.
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val scope = rememberCoroutineScope()
    // Remembered here so the selection survives recomposition, and passed by reference rather than
    // by value so the top bar and body see each change.
    val currentSection = remember { mutableStateOf(AppSection.HOME) }
    // Rebuilt on every recomposition, so a profile change passed back through onProfileChanged
    // updates which sections show.
    val items = AppSection.entries.map { section ->
        DrawerItem(
            section,
            when (section) {
                // REMOTE, IMPUTATIONS, REPORTS, PARKING and OBJECTIVES each depend on one employee
                // field; every other section, HOME included, is always visible.
                AppSection.REMOTE -> employee.trackRemoteWork
                AppSection.IMPUTATIONS -> employee.capabilities.canAccessImputations
                AppSection.REPORTS -> employee.capabilities.canAccessReports
                AppSection.PARKING -> employee.capabilities.canAccessParking
                AppSection.OBJECTIVES -> employee.isPromoterFFIO
                else -> true
            },
        )
    }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet(Modifier.verticalScroll(rememberScrollState()), drawerContainerColor = Navy950) {
                // The employee's name heads the drawer above the section list.
                Text(employee.displayName, color = Slate300, fontWeight = FontWeight.Bold, modifier = Modifier.padding(16.dp))
                // Hidden sections are left out of the drawer, but their items are still built.
                // Picking one sets the section and closes the drawer in a coroutine, since close()
                // suspends for the animation.
                items.filter { it.visible }.forEach { item ->
                    NavigationDrawerItem(
                        label = { Text(item.section.title) },
                        icon = { Icon(item.section.icon, contentDescription = null) },
                        selected = currentSection.value == item.section,
                        onClick = {
                            currentSection.value = item.section
                            scope.launch { drawerState.close() }
                        },
                    )
                }
                // Never shown as selected, and it calls onLogout directly without closing the
                // drawer first.
                NavigationDrawerItem(
                    label = { Text("Cerrar sesión") },
                    icon = { Icon(Icons.AutoMirrored.Outlined.Logout, contentDescription = null) },
                    selected = false,
                    onClick = onLogout,
                )
            }
        },
    ) {
        // The scaffold's inner padding is handed to the body so content is not drawn under the top
        // bar.
        Scaffold(
            topBar = { TopBarContent(employee, currentSection, scope, drawerState) },
            containerColor = Navy900,
        ) { innerPadding -> AppShellBody(innerPadding, currentSection, api, employee, onProfileChanged) }
    }
}

/**
 * Two-line title: the current section's name, then the employee's name in smaller grey text.
 */
@Composable
internal fun TopBarTitle(employee: MobileEmployee, currentSection: MutableState<AppSection>) {
    Column {
        Text(currentSection.value.title, fontWeight = FontWeight.SemiBold)
        Text(employee.displayName, color = Slate400, fontSize = 12.sp)
    }
}

/**
 * The menu icon carries a content description, unlike the drawer icons, so screen readers can
 * announce it.
 */
@Composable
internal fun NavigationIconContent() {
    Icon(Icons.Filled.Menu, contentDescription = "Menú", tint = Slate300)
}
