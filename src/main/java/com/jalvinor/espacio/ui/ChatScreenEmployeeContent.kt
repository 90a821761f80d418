/*
 * Renders an employee picker inside a chat screen column. It shows a search field, up to eight
 * employees, chips for the ticked ones and a form to name and create a group. Tapping an employee
 * starts a direct conversation, while the checkbox adds that employee to a group. All state is
 * hoisted MutableState owned by the caller, so this composable only reads and writes it. It writes
 * the query but only reads employees. Both network actions run in the supplied scope and report
 * failures through the shared error state.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.InputChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.data.createGroupConversationRequest
import com.jalvinor.espacio.data.startDirectConversation
import com.jalvinor.espacio.model.ChatEmployeeUi
import com.jalvinor.espacio.model.ConversationUi
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceAlt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.ChatScreenEmployeeContent(
    scope: CoroutineScope,
    api: PortalApi,
    employeeQuery: MutableState<String>,
    employees: MutableState<List<ChatEmployeeUi>>,
    selectedId: MutableState<String>,
    conversations: MutableState<List<ConversationUi>>,
    error: MutableState<String>,
    selectedParticipants: MutableState<Set<String>>,
    groupName: MutableState<String>,
    showComposer: MutableState<Boolean>
) {
    OutlinedTextField(
        value = employeeQuery.value,
        onValueChange = { employeeQuery.value = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text(employeeQueryLabel()) }
    )
    // Only the first eight employees get a row, but a selected employee further down the list
    // still gets a chip, because the chip section filters the full list.
    employees.value.take(8).forEach { person ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier.weight(1f).clickable {
                    // The name column takes the row's remaining width, leaving the checkbox its
                    // own tap target. On success the returned conversation becomes selected and is
                    // appended to the list.
                    scope.launch {
                        runCatching { api.startDirectConversation(person.id) }
                            .onSuccess {
                                selectedId.value = it.id
                                conversations.value = conversations.value + it
                            }
                            .onFailure { error.value = it.message ?: directStartError() }
                    }
                }
            ) {
                Text(person.displayName, color = Slate300, fontWeight = FontWeight.SemiBold)
                // Falls back from job title to email to an empty string when both are null.
                Text(person.jobTitle ?: person.email ?: "", color = Slate400, fontSize = 12.sp)
            }
            // Selection is a set of ids, so ticking adds an id at most once and unticking removes
            // it. For example, {a} becomes {a, b} when b is ticked and back to {a} when b is
            // unticked.
            Checkbox(
                checked = selectedParticipants.value.contains(person.id),
                onCheckedChange = {
                    selectedParticipants.value = if (it) selectedParticipants.value + person.id else selectedParticipants.value - person.id
                }
            )
        }
        HorizontalDivider(color = SurfaceAlt)
    }
    // The chip section appears only while at least one id is selected.
    if (selectedParticipants.value.isNotEmpty()) {
        Text("Participantes seleccionados", color = Slate400, fontSize = 12.sp)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Chips follow the order of employees, not the order of selection. A selected id that
            // is no longer in employees keeps counting as selected but shows no chip.
            employees.value.filter { selectedParticipants.value.contains(it.id) }.forEach { person ->
                InputChip(
                    selected = true,
                    onClick = { },
                    label = { Text(person.displayName) },
                    trailingIcon = {
                        IconButton(onClick = { selectedParticipants.value = selectedParticipants.value - person.id }) {
                            Icon(imageVector = Icons.Default.Close, contentDescription = removeParticipantDescription())
                        }
                    }
                )
            }
        }
    }
    OutlinedTextField(value = groupName.value, onValueChange = { groupName.value = it }, modifier = Modifier.fillMaxWidth(), label = { Text(groupNameLabel()) })
    // Stays disabled unless the name has a non-whitespace character and at least one participant
    // is ticked. For example, a name of "  " with two people ticked keeps it disabled. The
    // completion handler on the launched job also writes error if the job ends with an exception,
    // which includes cancellation of the scope.
    Button(
        onClick = {
            scope.launch {
                // If this call fails, none of the resets below run, so the typed name and
                // selection stay for a retry, and the failure is shown as the error.
                val created = runCatching { api.createGroupConversationRequest(selectedParticipants.value.toList(), groupName.value) }
                    .getOrElse { error.value = it.message ?: groupCreateError(); return@launch }
                // These steps run only after a successful create. They clear the form, close the
                // composer and select the new conversation using the value the request returned.
                groupName.value = ""
                selectedParticipants.value = emptySet()
                employeeQuery.value = ""
                showComposer.value = false
                selectedId.value = created
                // If the reload fails, the current list is kept, so the new group can be selected
                // before it appears in conversations.
                conversations.value = runCatching { api.getConversations() }.getOrDefault(conversations.value)
            }.invokeOnCompletion { cause -> cause?.let { error.value = it.message ?: groupCreateError() } }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = groupName.value.isNotBlank() && selectedParticipants.value.isNotEmpty()
    ) { Text(createGroupLabel()) }
}
