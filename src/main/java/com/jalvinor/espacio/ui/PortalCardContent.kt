/*
 * Renders the imputation entry form inside a portal card: a selectable list of projects from the
 * loaded bundle, text fields for date, hours and notes, and a save button. All values live in
 * MutableState objects passed in by the caller, so edits here and the later submit read and write
 * the same shared state.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ImputationsBundleUi
import com.jalvinor.espacio.model.ProjectUi
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds only state handles and the API and keeps no values of its own, so the caller owns the
 * state and its lifetime.
 */
internal class PortalCardContent(
    private val scope: CoroutineScope,
    private val api: PortalApi,
    private val bundleState: MutableState<ImputationsBundleUi?>,
    private val projectIdState: MutableState<String>,
    private val workDateState: MutableState<String>,
    private val durationState: MutableState<String>,
    private val notesState: MutableState<String>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text("Proyecto", color = Slate400)
        // When no bundle is loaded or it has no projects, the list is empty and only the fields
        // and button show.
        bundleState.value?.projects?.forEach { project: ProjectUi ->
            Row(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { projectIdState.value = project.id }
                        .padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A project shows as selected when its id equals the stored id. Tapping the radio
                // or anywhere on the row stores that same id.
                RadioButton(
                    selected = project.id == projectIdState.value,
                    onClick = { projectIdState.value = project.id },
                )
                // For example, name Web with code W1 shows Web [W1], and with a null code it shows
                // just Web.
                Text(
                    text = project.name + if (project.code != null) " [${project.code}]" else "",
                    color = Slate300,
                )
            }
        }
        // Text is stored exactly as typed. The label names the expected date format, but nothing
        // here checks it.
        OutlinedTextField(
            value = workDateState.value,
            onValueChange = { workDateState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Fecha (YYYY-MM-DD)") },
        )
        OutlinedTextField(
            value = durationState.value,
            onValueChange = { durationState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Horas") },
        )
        OutlinedTextField(
            value = notesState.value,
            onValueChange = { notesState.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Notas") },
        )
        // The click starts a coroutine in the supplied scope and passes the same states, so
        // submitImputation reads the current field values and writes the bundle or error back.
        Button(
            onClick = {
                scope.launch {
                    submitImputation(
                        api,
                        projectIdState,
                        workDateState,
                        durationState,
                        notesState,
                        scope,
                        bundleState,
                        errorState,
                    )
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text("Guardar imputación") }
    }
}
