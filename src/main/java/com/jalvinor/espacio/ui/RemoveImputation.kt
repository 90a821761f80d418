/*
 * Deletes one imputation through the API and reloads the list into the shared states only when
 * that succeeds. Any failure puts its message into errorState instead.
 */
package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ImputationEntryUi
import com.jalvinor.espacio.model.ImputationsBundleUi
import kotlinx.coroutines.CoroutineScope

internal suspend fun removeImputation(
    scope: CoroutineScope,
    api: PortalApi,
    entry: ImputationEntryUi,
    bundleState: MutableState<ImputationsBundleUi?>,
    projectIdState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    runCatching { api.deleteImputation(entry.id) }
        .onSuccess {
            // Reloading after the delete keeps the shown bundle in line with the server.
            reloadImputations(scope, api, bundleState, projectIdState, errorState)
        }.onFailure { errorState.value = it.message }
}
