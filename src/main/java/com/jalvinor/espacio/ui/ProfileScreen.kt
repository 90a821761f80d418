/*
 * Loads the employee's profile once, passes it up through onProfileChanged and shows its details
 * in a card. Below that is a password section. ProfilePasswordSection gets the same employee,
 * field, message and error states, so its results appear through the states this screen reads.
 */
package com.jalvinor.espacio.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.MobileEmployee
import com.jalvinor.espacio.ui.theme.Blue300
import com.jalvinor.espacio.ui.theme.Red400
import com.jalvinor.espacio.ui.theme.Slate300

@Composable
internal fun ProfileScreen(api: PortalApi, onProfileChanged: (MobileEmployee) -> Unit) {
    val scope = rememberCoroutineScope()
    val employee = remember { mutableStateOf<MobileEmployee?>(null) }
    val currentPassword = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // The key is Unit, so the load runs once each time the screen enters composition and never
    // again while it stays.
    LaunchedEffect(Unit) {
        runCatching { api.getProfile() }
            .onSuccess { employee.value = it; onProfileChanged(it) }
            .onFailure { error.value = it.message ?: "No se pudo cargar el perfil." }
    }
    ScreenColumn {
        employee.value?.let { e ->
            PortalCard(e.displayName, e.email) {
                // Rows with a null value are skipped. The department falls back to departmentRef's
                // name. Both counts are turned to strings, so they always show, including 0.
                listOf(
                    "Puesto" to e.jobTitle,
                    "Departamento" to (e.department ?: e.departmentRef?.name),
                    "Oficina" to e.officeSite?.name,
                    "Empresa" to e.legalEntity?.name,
                    "Responsable" to e.managerId,
                    "Personas a cargo" to e.counts.directReports.toString(),
                    "Proyectos" to e.counts.projectAssignments.toString(),
                ).forEach { (label, value) -> value?.let { Text("$label: $it", color = Slate300) } }
                Badge(e.appRole, Blue300)
            }
        }
        PortalCard("Contraseña") {
            // A new section object is built on each recomposition. It holds the same remembered
            // states, so nothing is lost.
            with(ProfilePasswordSection(scope, api, employee, currentPassword, newPassword, message, error)) { Content() }
            // One error state holds both profile-load failures and password failures, so this line
            // shows whichever was written last.
            error.value?.let { Text(it, color = Red400) }
        }
    }
}
