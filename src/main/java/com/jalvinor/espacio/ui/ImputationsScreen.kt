/*
 * Time-entry screen with two cards: a form card and a list of the user's entries grouped by day,
 * each with a delete button. The form fields are remembered here and handed to PortalCardContent.
 * The initial load, the form content and each delete all receive the same bundle, selected-project
 * and error states.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ImputationsBundleUi
import com.jalvinor.espacio.ui.theme.Red400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import kotlinx.coroutines.launch
import java.time.LocalDate

@Composable
internal fun ImputationsScreen(api: PortalApi) {
    val scope = rememberCoroutineScope()
    val bundle = remember { mutableStateOf<ImputationsBundleUi?>(null) }
    val projectId = remember { mutableStateOf("") }
    val workDate = remember { mutableStateOf(LocalDate.now().toString()) }
    val duration = remember { mutableStateOf("") }
    val notes = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    // reloadImputations launches in the remembered scope and returns at once. When the current
    // project id is not among the loaded projects, it picks the first one.
    LaunchedEffect(Unit) { reloadImputations(scope, api, bundle, projectId, error) }
    ScreenColumn {
        PortalCard(AppSection.IMPUTATIONS.title) {
            // PortalCardContent returns a content function, which is then invoked on this card's
            // column scope.
            PortalCardContent(scope, api, bundle, projectId, workDate, duration, notes, error)(this)
            error.value?.let { Text(it, color = Red400) }
        }
        PortalCard("Mis imputaciones") {
            val entries = bundle.value?.entries.orEmpty()
            // This also shows while the first load is pending, because a null bundle gives an
            // empty list.
            if (entries.isEmpty()) Text("Sin imputaciones.", color = Slate400)
            // groupBy keeps the dates in the order the entries arrive; it does not sort them.
            entries.groupBy { it.workDate }.forEach { (date, dayEntries) ->
                Text(date, color = Slate300, fontWeight = FontWeight.SemiBold)
                dayEntries.forEach { entry ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("${entry.projectName} · ${formatMinutes(entry.minutes)}", color = Slate300)
                            // Notes that are null or only whitespace add no line.
                            entry.notes?.takeIf(String::isNotBlank)?.let { Text(it, color = Slate400, fontSize = 12.sp) }
                        }
                        // A delete starts a coroutine in the remembered scope and passes that same
                        // scope, the entry and the shared states to removeImputation.
                        IconButton(onClick = { scope.launch { removeImputation(scope, api, entry, bundle, projectId, error) } }) {
                            Icon(Icons.Filled.Delete, contentDescription = "Eliminar", tint = Red400)
                        }
                    }
                }
            }
        }
    }
}
