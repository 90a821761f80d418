/*
 * Shows the user's documents in one card with three filter chips. The bundle is fetched once, and
 * a chip only chooses which of its lists goes to DocumentsListContent, so switching filters sends
 * no new request.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.DocumentsBundleUi
import com.jalvinor.espacio.ui.theme.Red400

@Composable
internal fun DocumentsScreen(api: PortalApi) {
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val bundle = remember { mutableStateOf<DocumentsBundleUi?>(null) }
    val filter = remember { mutableStateOf("personal") }
    val error = remember { mutableStateOf<String?>(null) }
    // Runs once when the screen enters composition. On failure the bundle stays null, so the card
    // shows only the chips and the error text.
    LaunchedEffect(Unit) {
        runCatching { api.getDocuments() }.onSuccess { bundle.value = it }.onFailure { error.value = it.message }
    }
    ScreenColumn {
        PortalCard(AppSection.DOCUMENTS.title) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                listOf("personal" to "Personales", "entity" to "Empresa", "department" to "Departamento").forEach { (id, label) ->
                    FilterChip(selected = filter.value == id, onClick = { filter.value = id }, label = { Text(label) })
                }
            }
            error.value?.let { Text(it, color = Red400) }
            bundle.value?.let {
                // Any filter value other than entity or department falls back to the personal
                // list. The list content gets this screen's own error state along with the scope,
                // api and context.
                DocumentsListContent(when (filter.value) { "entity" -> it.entity; "department" -> it.department; else -> it.personal }, scope, api, context, error)
            }
        }
    }
}
