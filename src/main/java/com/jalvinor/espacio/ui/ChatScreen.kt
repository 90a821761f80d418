/*
 * Runs the chat screen from remembered states: the conversation list, the open conversation's
 * messages, the draft, and the new-conversation composer. Changing selectedId triggers an effect
 * that clears the messages and then reloads them and the list. Sending a message reloads in the
 * same way. While the composer is open, an effect searches employees for the query, and the
 * composer receives the shared states, including selectedId and conversations. An empty string
 * means no selection in selectedId and no error in error.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ChatEmployeeUi
import com.jalvinor.espacio.model.ConversationUi
import com.jalvinor.espacio.model.MessageUi
import com.jalvinor.espacio.ui.theme.Amber400
import com.jalvinor.espacio.ui.theme.Blue300
import com.jalvinor.espacio.ui.theme.Red400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceAlt
import kotlinx.coroutines.launch

@Composable
internal fun ChatScreen(api: PortalApi) {
    val scope = rememberCoroutineScope()
    val conversations = remember { mutableStateOf<List<ConversationUi>>(emptyList()) }
    val messages = remember { mutableStateOf<List<MessageUi>>(emptyList()) }
    // "" means no conversation is open; reload then fetches only the list.
    val selectedId = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf("") }
    // Shown only when non-empty.
    val error = remember { mutableStateOf("") }
    val showComposer = remember { mutableStateOf(false) }
    val employeeQuery = remember { mutableStateOf("") }
    val employees = remember { mutableStateOf<List<ChatEmployeeUi>>(emptyList()) }
    val selectedParticipants = remember { mutableStateOf(emptySet<String>()) }
    val groupName = remember { mutableStateOf("") }
    // Reading the messages marks them read, so the list is reloaded after them for its unread counts.
    suspend fun reload(id: String) = runCatching {
        // Messages are fetched before the list so the list's unread counts already reflect the
        // read.
        if (id.isNotEmpty()) messages.value = api.getMessages(id)
        conversations.value = api.getConversations()
    }.onFailure { error.value = it.message ?: "No se pudieron cargar los mensajes." }
    // Clicking the conversation that is already open leaves the key unchanged, so nothing reloads.
    // Clearing first keeps the previous conversation's messages from showing while the new ones
    // load.
    LaunchedEffect(selectedId.value) {
        messages.value = emptyList()
        reload(selectedId.value)
    }
    // Each change of query restarts the effect, cancelling a search still in flight. When the
    // composer is closed, nothing is fetched and the last results stay.
    LaunchedEffect(showComposer.value, employeeQuery.value) {
        if (showComposer.value) runCatching { employees.value = api.getChatEmployees(employeeQuery.value) }
            .onFailure { error.value = it.message ?: "No se pudieron buscar empleados." }
    }
    ScreenColumn {
        PortalCard(AppSection.CHAT.title) {
            // Toggles the composer; its query and results are kept while it is hidden.
            OutlinedButton(onClick = { showComposer.value = !showComposer.value }) { Text("Nueva conversación") }
            if (error.value.isNotEmpty()) Text(error.value, color = Red400)
            if (conversations.value.isEmpty()) Text("Sin conversaciones.", color = Slate400)
            // Clicking a row only sets selectedId; the effect keyed on it does the loading.
            conversations.value.forEach { conversation ->
                Row(
                    Modifier.fillMaxWidth().clickable { selectedId.value = conversation.id }.padding(vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            conversation.name,
                            color = if (conversation.id == selectedId.value) Blue300 else Slate300,
                            fontWeight = FontWeight.SemiBold,
                        )
                        conversation.jobTitle?.let { Text(it, color = Slate400, fontSize = 12.sp) }
                        conversation.lastMessage?.let { Text(it, color = Slate400, fontSize = 13.sp, maxLines = 1) }
                    }
                    // The badge appears only for a positive unread count.
                    if (conversation.unread > 0) Badge("${conversation.unread} sin leer", Amber400)
                }
                HorizontalDivider(color = SurfaceAlt)
            }
        }
        if (showComposer.value) {
            PortalCard("Nueva conversación") {
                // Receives the shared states so the composer can change the selection and the
                // list.
                ChatScreenEmployeeContent(
                    scope, api, employeeQuery, employees, selectedId, conversations, error,
                    selectedParticipants, groupName, showComposer,
                )
            }
        }
        // The message card shows only while the selected id is in the current list, so it
        // disappears if a reload drops that conversation.
        conversations.value.find { it.id == selectedId.value }?.let { conversation ->
            PortalCard(conversation.name, conversation.jobTitle) {
                if (messages.value.isEmpty()) Text("Sin mensajes.", color = Slate400)
                // Own messages sit on the right in blue, the others' on the left.
                messages.value.forEach { message ->
                    Column(
                        Modifier.fillMaxWidth(),
                        horizontalAlignment = if (message.isOwn) Alignment.End else Alignment.Start,
                    ) {
                        // The 'T' becomes a space and the text is cut to 16 characters, so
                        // "yyyy-MM-ddTHH:mm:ss" reads "yyyy-MM-dd HH:mm".
                        Text("${message.senderName} · ${message.createdAt.replace('T', ' ').take(16)}", color = Slate400, fontSize = 12.sp)
                        Text(message.content, color = if (message.isOwn) Blue300 else Slate300)
                    }
                }
                OutlinedTextField(draft.value, { draft.value = it }, Modifier.fillMaxWidth(), label = { Text("Mensaje") })
                // Enabled only for a non-blank draft. The draft is cleared only after a successful
                // send, so a failed send keeps the text, and the reload then refreshes both the
                // messages and the unread counts.
                Button(
                    onClick = {
                        scope.launch {
                            runCatching { api.sendMessage(conversation.id, draft.value) }
                                .onSuccess {
                                    draft.value = ""
                                    reload(conversation.id)
                                }
                                .onFailure { error.value = it.message ?: "No se pudo enviar el mensaje." }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = draft.value.isNotBlank(),
                ) { Text("Enviar") }
            }
        }
    }
}
