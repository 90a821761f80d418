/*
 * Tests parking bookings and the sharing of spaces. It books and cancels through the UI, has a
 * holder offer spaces that others book or that the holder revokes, and shows the server's error
 * when a space is full. Bookings by other employees go straight through PortalApi before or during
 * the UI steps.
 */
package com.jalvinor.espacio

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.jalvinor.espacio.data.PortalApi
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class ParkingTest : AppTestBase() {
    private fun api(email: String, password: String) =
        runBlocking { PortalApi(portal.baseUrl, PortalApi(portal.baseUrl).login(email, password).token) }

    /**
     * space is an index among the clickable Reservar nodes, not a space number: reserve(1) books
     * Plaza P-02. Waiting for Plaza P-04 makes sure the list has loaded, and scrolling first
     * brings lower entries into view so the click lands.
     */
    private fun reserve(space: Int) {
        compose.waitFor("Plaza P-04")
        compose.onAllNodes(hasText("Reservar") and hasClickAction())[space].performScrollTo().performClick()
        compose.tap("Confirmar reserva")
    }

    @Test fun bookShowsInReservationsAndSummaryThenCancelAndNotificationsAreMarkedRead() {
        signIn("ana@espacio.test", "ana123")
        open("Parking")
        compose.waitFor("Nueva")
        reserve(1)
        compose.waitFor("· Plaza P-02")
        // One booking out of four spaces: 1 taken and 3 free, and back to 4 free after cancelling.
        assertTrue(compose.shows("1 ocupadas") && compose.shows("3 disponibles"))
        compose.tap("Cancelar reserva")
        compose.waitFor("CANCELLED")
        compose.waitFor("4 disponibles")
        val ana = api("ana@espacio.test", "ana123")
        // Polls the server until it reports every parking notification as read.
        compose.waitUntil { runBlocking { ana.getParking() }.notifications.all { it.isRead } }
    }

    @Test fun holderOffersASpaceOthersBookAndRevokesAnother() {
        signIn("marta@espacio.test", "marta123")
        open("Parking")
        compose.waitFor("Plaza P-01")
        val tomorrow = LocalDate.now().plusDays(1).toString()
        compose.tap("Mañana")
        compose.tap("Ceder")
        compose.tap("Confirmar cesión")
        compose.waitFor("1 cesión(es) para $tomorrow")
        // Ana books space ps-1 for tomorrow through the API while Marta's screen stays open.
        runBlocking { api("ana@espacio.test", "ana123").bookParking("ps-1", tomorrow, "MEDIUM") }
        compose.tap("Pasado mañana")
        compose.tap("Ceder")
        compose.tap("Confirmar cesión")
        compose.tap("Revocar cesión del ${LocalDate.now().plusDays(2)}")
        // After the revoke, neither a revoke button nor an offer count line may remain.
        compose.waitUntil { !compose.shows("Revocar cesión") && !compose.shows("cesión(es) para") }
    }

    @Test fun bookingAFullSpaceShowsTheServersError() {
        // Sara's SMALL booking for today is made first, so the UI booking at index 2 fails with
        // the server's message.
        runBlocking { api("sara@espacio.test", "sara123").bookParking("ps-3", LocalDate.now().toString(), "SMALL") }
        signIn("ana@espacio.test", "ana123")
        open("Parking")
        reserve(2)
        compose.waitFor("No quedan plazas libres para esa fecha")
    }
}
