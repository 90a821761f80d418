/*
 * Shows chat notifications through one notification channel. ensureChannels registers that channel
 * with the system, and showChatNotification posts auto-cancelling notifications under the same
 * channel id. On Android 8 and later, ensureChannels should run before any notification is shown,
 * because the platform does not display notifications whose channel has not been created.
 */
package com.jalvinor.espacio.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.jalvinor.espacio.R

class AppNotificationManager(
    private val context: Context,
) {
    fun ensureChannels() {
        // If the system service is unavailable, the method returns without creating the channel.
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        manager.createNotificationChannel(
            NotificationChannel(
                CHAT_CHANNEL_ID,
                "Mensajes",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Avisos de mensajes y novedades del chat"
            },
        )
    }

    fun showChatNotification(
        id: Int,
        title: String,
        body: String,
    ) {
        val notification: Notification = NotificationCompat.Builder(context, CHAT_CHANNEL_ID)
            .setSmallIcon(R.drawable.logo)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()

        // Posting with an id that is already showing replaces that notification instead of adding
        // a new one.
        NotificationManagerCompat.from(context).notify(id, notification)
    }

    companion object {
        /**
         * Used both when the channel is created and by every notification this class builds.
         */
        const val CHAT_CHANNEL_ID = "chat_messages"
    }
}
