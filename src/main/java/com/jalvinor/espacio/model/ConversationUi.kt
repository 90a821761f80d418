/*
 * Describes one conversation by id, type and name, with an unread count and an optional job title
 * and last message.
 */
package com.jalvinor.espacio.model

data class ConversationUi(
    val id: String,
    val type: String,
    val name: String,
    val jobTitle: String?,
    val unread: Int,
    val lastMessage: String?,
)
