/*
 * Fetches the document's URL in a coroutine, then starts a view intent for it. A failure in either
 * step ends in error, which includes there being no app to handle the intent. Success clears any
 * earlier error.
 */
package com.jalvinor.espacio.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.DocumentUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Asks the portal for the document's download URL and opens it in whatever app views it. */
internal fun openDocument(
    scope: CoroutineScope,
    api: PortalApi,
    context: Context,
    error: MutableState<String?>,
    document: DocumentUi,
) {
    scope.launch {
        runCatching {
            val url = api.getDocumentUrl(document.id, document.type)
            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity;
            // without it, Android throws from a non-Activity context.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.onSuccess { error.value = null }.onFailure { error.value = it.message ?: "No se pudo abrir el documento." }
    }
}
