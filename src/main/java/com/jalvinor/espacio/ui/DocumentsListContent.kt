/*
 * Renders the filtered documents inside a column as tappable cards separated by dividers, or a
 * placeholder line when the list is empty. Each card shows the title and a second line of date
 * plus file label. A tap hands the document, coroutine scope, API client, context and the shared
 * error state to openDocument.
 */
package com.jalvinor.espacio.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.DocumentUi
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceAlt
import kotlinx.coroutines.CoroutineScope

/**
 * Extends ColumnScope, so it must be called from within a Column's content.
 */
@Composable
fun ColumnScope.DocumentsListContent(
    filteredDocs: List<DocumentUi>,
    scope: CoroutineScope,
    api: PortalApi,
    context: Context,
    error: MutableState<String?>
) {
    if (filteredDocs.isEmpty()) {
        Text("Sin documentos.", color = Slate400)
    } else {
        for (document in filteredDocs) {
            // Keyed on scope, api, context and document, so the click lambda is rebuilt only when
            // one of these changes. The error state is not a key, so the state object captured
            // first stays in use.
            val onClick = remember(scope, api, context, document) {
                { openDocumentFromCard(document, scope, api, context, error) }
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onClick)
                    .padding(vertical = 6.dp)
            ) {
                Text(document.title, color = Slate300, fontWeight = FontWeight.SemiBold)
                // Falls back to the document type when there is no original file name
                val fileLabel = document.originalFileName ?: document.documentType
                // The date and the file label are joined by a middle dot on one smaller line.
                Text("${document.documentDate} · $fileLabel", color = Slate400, fontSize = 12.sp)
            }
            HorizontalDivider(color = SurfaceAlt)
        }
    }
}

/**
 * Only reorders the arguments into openDocument's parameter order.
 */
private fun openDocumentFromCard(
    document: DocumentUi,
    scope: CoroutineScope,
    api: PortalApi,
    context: Context,
    error: MutableState<String?>
) {
    openDocument(scope, api, context, error, document)
}
