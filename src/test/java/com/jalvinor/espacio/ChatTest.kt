/*
 * Exercises the messaging screens, mixing UI steps with direct PortalApi calls that act as another
 * employee or read server state afterwards. martaSends puts a message in a direct conversation
 * before the UI user signs in, so the unread count and notifications have something to show. The
 * tests cover sending a message, starting a direct conversation from the employee search, creating
 * a group, a group creation that fails with the portal stopped, and chat notifications.
 */
package com.jalvinor.espacio

import android.Manifest
import android.app.NotificationManager
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.notifications.CHAT_POLL_MILLIS
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ChatTest : AppTestBase() {
    /**
     * Logs in with a client that has no token, then builds a second client from the returned
     * token; every call logs in again. runBlocking is needed because these PortalApi calls are
     * suspend functions.
     */
    private fun api(email: String, password: String) =
        runBlocking { PortalApi(portal.baseUrl, PortalApi(portal.baseUrl).login(email, password).token) }

    /** Marta opens (or finds) the direct conversation with [to] and sends [text]. */
    private fun martaSends(to: String, text: String) = api("marta@espacio.test", "marta123").let { marta ->
        runBlocking { marta.sendMessage(marta.createDirectConversation(to), text) }
    }

    @Test fun openConversationAndSendMessage() {
        martaSends("emp-ana", "Hola Ana")
        signIn("ana@espacio.test", "ana123")
        open("Mensajes")
        compose.waitFor("1 sin leer")
        compose.tap("Marta Gómez")
        compose.waitFor("Hola Ana")
        compose.typeInto("Mensaje", "Hola Marta")
        compose.tap("Enviar")
        compose.waitFor("Ana López ·")
        assertTrue(compose.shows("Hola Marta"))
        // Reads Marta's side after Ana's reply: her only conversation counts one unread message,
        // the "Hola Marta" just sent.
        assertEquals(1, runBlocking { api("marta@espacio.test", "marta123").getConversations().single().unread })
    }

    @Test fun directConversationFromEmployeeSearch() {
        signIn("ana@espacio.test", "ana123")
        open("Mensajes")
        compose.tap("Nueva conversación")
        // Typing only a prefix of the name is enough for the search to list the matching employee.
        compose.typeInto("Buscar empleado", "Carl")
        compose.waitFor("Carlos Ruiz")
        compose.tap("Carlos Ruiz")
        compose.waitFor("Sin mensajes.")
    }

    @Test fun groupWithTwoParticipantsIsListedAndSelected() {
        signIn("ana@espacio.test", "ana123")
        open("Mensajes")
        compose.tap("Nueva conversación")
        compose.waitFor("Carlos Ruiz")
        // Toggling the first two selectable entries picks two participants, which makes this a
        // group rather than a direct conversation.
        compose.onAllNodes(isToggleable()).apply { get(0).performClick(); get(1).performClick() }
        compose.waitFor("Participantes seleccionados")
        compose.typeInto("Nombre del grupo", "Equipo")
        compose.tap("Crear grupo")
        compose.waitFor("Sin mensajes.")
        // The group name appears twice on screen after creation, and Carlos's only conversation on
        // the server carries it, so Carlos was one of the two picked.
        assertEquals(2, compose.onAllNodes(hasText("Equipo")).fetchSemanticsNodes().size)
        assertEquals("Equipo", runBlocking { api("carlos@espacio.test", "carlos123").getConversations().single().name })
    }

    @Test fun groupCreationWithPortalDownShowsErrorAndKeepsForm() {
        signIn("ana@espacio.test", "ana123")
        open("Mensajes")
        compose.tap("Nueva conversación")
        compose.waitFor("Carlos Ruiz")
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.typeInto("Nombre del grupo", "Equipo")
        // Stopping the portal after the form is filled makes only the create call fail; the test
        // then expects the connection error while the typed group name stays on screen.
        portal.stop()
        compose.tap("Crear grupo")
        compose.waitFor("Failed to connect")
        assertTrue(compose.shows("Equipo"))
    }

    @Test fun messageFromAnotherEmployeeNotifiesOnlyWhoReceivesNotifications() {
        // With this permission granted, the shadow NotificationManager records every notification
        // the app posts.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val posted = shadowOf(compose.activity.getSystemService(NotificationManager::class.java))
        // Sara gets a message, reads her list in the UI and signs out before Ana signs in, so the
        // single() check below proves Sara's message posted nothing.
        martaSends("emp-sara", "Hola Sara")
        signIn("sara@espacio.test", "sara123")
        open("Mensajes")
        compose.waitFor("1 sin leer")
        compose.tap("Menú")
        compose.tap("Cerrar sesión")
        signIn("ana@espacio.test", "ana123")
        martaSends("emp-ana", "Hola Ana")
        // Effects run on the compose test clock: this brings the next poll forward.
        compose.mainClock.advanceTimeBy(CHAT_POLL_MILLIS)
        // waitUntil polls for up to 10_000 ms until the poll brought forward above has posted
        // something.
        compose.waitUntil(10_000) { posted.allNotifications.isNotEmpty() }
        // single() fails if more than one notification was posted, for example one for Sara's
        // message as well.
        val notification = posted.allNotifications.single()
        assertEquals("Marta Gómez", shadowOf(notification).contentTitle)
        assertEquals("Hola Ana", shadowOf(notification).contentText)
    }
}
