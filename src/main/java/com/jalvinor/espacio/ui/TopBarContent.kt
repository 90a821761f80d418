/*
 * Draws the navy top app bar. Its title shows the employee and the current section, and its
 * navigation button opens the side drawer.
 */
package com.jalvinor.espacio.ui

import androidx.compose.material3.DrawerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.model.MobileEmployee
import com.jalvinor.espacio.ui.theme.Navy950
import com.jalvinor.espacio.ui.theme.Slate300
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun TopBarContent(
    employee: MobileEmployee,
    currentSection: MutableState<AppSection>,
    scope: CoroutineScope,
    drawerState: DrawerState
) {
    // drawerState.open() suspends until the drawer has finished animating, so the click handler
    // starts it in the given coroutine scope instead of calling it directly.
    TopAppBar(
        title = {
            TopBarTitle(
                employee = employee,
                currentSection = currentSection
            )
        },
        navigationIcon = {
            IconButton(onClick = { scope.launch { drawerState.open() } }) {
                NavigationIconContent()
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Navy950,
            titleContentColor = Slate300
        )
    )
}
