/*
 * Checks under Robolectric that AppNotificationManager, after ensureChannels and
 * showChatNotification(7, "Luis", "Hola"), has registered the chat channel and posted notification
 * 7 with R.drawable.logo as small icon and "Hola" as content text, read back through the
 * NotificationManager shadow.
 */
package com.jalvinor.espacio.notifications

import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.jalvinor.espacio.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class AppNotificationManagerTest {
    @Test fun chatChannelAndNotificationWithLogo() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val manager = context.getSystemService(NotificationManager::class.java)!!
        AppNotificationManager(context).apply {
            ensureChannels()
            showChatNotification(7, "Luis", "Hola")
        }
        assertNotNull(manager.getNotificationChannel(AppNotificationManager.CHAT_CHANNEL_ID))
        // The lookup uses the id 7 passed above; if nothing was posted the shadow gives null and
        // the test fails on smallIcon.
        val posted = shadowOf(manager).getNotification(7)
        assertEquals(R.drawable.logo, posted.smallIcon.resId)
        assertEquals("Hola", shadowOf(posted).contentText)
    }
}
