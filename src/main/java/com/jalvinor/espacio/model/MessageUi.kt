/*
 * Holds a message's content, sender name, timestamp text and ownership flag.
 */
package com.jalvinor.espacio.model

data class MessageUi(
    val id: String,
    val content: String,
    val senderName: String,
    val createdAt: String,
    val isOwn: Boolean
)
