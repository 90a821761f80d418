package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ImputationsBundleUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Sends the form; on success clears the hours and notes and reloads, else shows the error. */
internal suspend fun submitImputation(
    api: PortalApi,
    projectIdState: MutableState<String>,
    workDateState: MutableState<String>,
    durationState: MutableState<String>,
    notesState: MutableState<String>,
    scope: CoroutineScope,
    bundleState: MutableState<ImputationsBundleUi?>,
    errorState: MutableState<String?>,
) {
    runCatching { api.addImputation(projectIdState.value, workDateState.value, durationState.value, notesState.value) }
        .onSuccess {
            durationState.value = ""
            notesState.value = ""
            reloadImputations(scope, api, bundleState, projectIdState, errorState)
        }.onFailure { errorState.value = it.message }
}

/** Loads projects and entries in scope, keeping the chosen project while it is listed, else the first. */
internal fun reloadImputations(
    scope: CoroutineScope,
    api: PortalApi,
    bundleState: MutableState<ImputationsBundleUi?>,
    projectIdState: MutableState<String>,
    errorState: MutableState<String?>,
) {
    scope.launch {
        runCatching { api.getImputations() }
            .onSuccess { bundle ->
                bundleState.value = bundle
                if (bundle.projects.none { it.id == projectIdState.value }) {
                    projectIdState.value = bundle.projects.firstOrNull()?.id.orEmpty()
                }
                errorState.value = null
            }.onFailure { errorState.value = it.message }
    }
}
