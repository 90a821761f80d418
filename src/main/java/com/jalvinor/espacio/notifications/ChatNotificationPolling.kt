package com.jalvinor.espacio.notifications

import com.jalvinor.espacio.data.PortalApi
import kotlinx.coroutines.delay

internal const val CHAT_POLL_MILLIS = 5_000L

/**
 * Polls the conversations until cancelled and posts one notification per conversation whose unread
 * count rose since the last poll. Counts start at zero, so the first poll announces the
 * conversations already unread.
 */
internal suspend fun pollChatNotifications(api: PortalApi, notifications: AppNotificationManager) {
    val unread = mutableMapOf<String, Int>()
    while (true) {
        runCatching { api.getConversations() }.onSuccess { list ->
            list.filter { it.unread > (unread[it.id] ?: 0) }
                .forEach { notifications.showChatNotification(it.id.hashCode(), it.name, it.lastMessage.orEmpty()) }
            list.forEach { unread[it.id] = it.unread }
        }
        delay(CHAT_POLL_MILLIS)
    }
}
