package com.jalvinor.espacio.data

import com.jalvinor.espacio.model.ConversationUi

/**
 * Creates (or finds) the direct conversation with the target through createDirectConversation and
 * returns it as listed by the server.
 */
suspend fun PortalApi.startDirectConversation(targetEmployeeId: String): ConversationUi {
    val id = createDirectConversation(targetEmployeeId)
    return getConversations().first { it.id == id }
}
