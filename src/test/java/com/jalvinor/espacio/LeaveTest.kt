/*
 * Covers leave requests: submitting and cancelling one against the balance, a type counted in
 * hours, a request the form rejects, first- and second-level approvals, and the team calendar.
 * Requests made as another employee go straight through PortalApi, and the UI is then opened as
 * the approver or the requester. Dates come from workday, so each request spans exactly one
 * working day.
 */
package com.jalvinor.espacio

import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import com.jalvinor.espacio.data.PortalApi
import java.time.LocalDate
import java.time.YearMonth
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class LeaveTest : AppTestBase() {
    /**
     * Days that workday skips, written as yyyy-MM-dd so they compare with LocalDate.toString().
     */
    private val holidays = setOf("2026-12-08", "2026-12-25", "2027-01-01", "2027-01-06")

    /** The n-th working day from tomorrow, started early enough in December to stay in this year's balance. */
    private fun workday(n: Int): LocalDate {
        val today = LocalDate.now()
        // Starts from tomorrow, or from the 20th of December when that is earlier, as it is in the
        // last days of the year. Only Monday to Friday pass (ISO day values 1 to 5) outside the
        // holidays, and elementAt(n) is zero-based: workday(0) is the first such day, workday(1)
        // the next.
        return generateSequence(minOf(today.plusDays(1), today.withMonth(12).withDayOfMonth(20))) { it.plusDays(1) }
            .filter { it.dayOfWeek.value <= 5 && it.toString() !in holidays }.elementAt(n)
    }

    /**
     * Logs in again on every call and returns a client that carries the new token.
     */
    private fun api(email: String, password: String) =
        runBlocking { PortalApi(portal.baseUrl, PortalApi(portal.baseUrl).login(email, password).token) }

    private fun openAs(email: String, password: String) {
        signIn(email, password)
        open("Ausencias")
        // Waiting for the calendar's day count means the leave screen has loaded before the test
        // acts on it.
        compose.waitFor("día(s) con ausencia")
    }

    /** Opens the form with its default type, Vacaciones, and fills the dates. */
    private fun fillRequest(start: LocalDate, end: LocalDate = start) {
        compose.tap("Solicitar ausencia")
        compose.typeInto("Fecha de inicio", start.toString())
        compose.typeInto("Fecha de fin", end.toString())
    }

    @Test fun submitShowsPendingWithBalanceThenCancel() {
        openAs("ana@espacio.test", "ana123")
        fillRequest(workday(0))
        compose.typeInto("Motivo", "Viaje")
        compose.tap("Enviar")
        compose.waitFor("PENDING")
        // One pending working day is taken from the available ones: 22 before, 21 while pending,
        // and 22 again after cancelling.
        compose.waitFor("pendientes 1 · disponibles 21")
        compose.tap("Anular")
        compose.waitFor("CANCELLED")
        compose.waitFor("pendientes 0 · disponibles 22")
    }

    @Test fun typeByHoursSendsItsTimes() {
        openAs("ana@espacio.test", "ana123")
        fillRequest(workday(0))
        compose.tap("Tipo de ausencia")
        compose.tap("Horas médicas")
        compose.typeInto("Hora de inicio", "09:00")
        compose.typeInto("Hora de fin", "11:00")
        compose.tap("Enviar")
        compose.waitFor("${workday(0)} → ${workday(0)} · 09:00 / 11:00")
        // The two hours count as 0.25 pending, and this type shows dashes for granted and
        // available days.
        compose.waitFor("concedidos — · usados 0 · pendientes 0.25 · disponibles —")
    }

    @Test fun rejectedSubmitKeepsFormWithError() {
        openAs("ana@espacio.test", "ana123")
        // The end date is a working day earlier than the start; after the rejection the form stays
        // open with the typed start date and no request is listed.
        fillRequest(workday(1), workday(0))
        compose.tap("Enviar")
        compose.waitFor("La fecha de fin es anterior a la de inicio")
        assertTrue(compose.shows("Nueva solicitud") && compose.shows(workday(1).toString()))
        assertTrue(compose.shows("No hay solicitudes todavía."))
    }

    @Test fun approverApprovesAndRejectsThenRequesterSeesBoth() {
        val ana = api("ana@espacio.test", "ana123")
        // Ana submits two single-day vacation requests on consecutive working days, giving Marta
        // one to approve and one to reject.
        runBlocking { (0..1).forEach { ana.submitLeave("lt-vac", workday(it).toString(), workday(it).toString(), "") } }
        openAs("marta@espacio.test", "marta123")
        compose.waitFor("Aprobaciones pendientes")
        compose.tap("Aprobar")
        // Rechazar is tapped only once a single Aprobar button is left, so it acts on the other
        // request.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Aprobar")).fetchSemanticsNodes().size == 1 }
        compose.tap("Rechazar")
        compose.waitUntil(10_000) { !compose.shows("Aprobaciones pendientes") }
        compose.tap("Menú")
        compose.tap("Cerrar sesión")
        // Waiting for the login screen makes sure sign-out has finished before signing in again.
        compose.waitFor("Entrar con Office 365")
        openAs("ana@espacio.test", "ana123")
        compose.waitFor("APPROVED")
        compose.waitFor("REJECTED")
    }

    @Test fun secondLevelApproval() {
        val ana = api("ana@espacio.test", "ana123")
        // The created request comes back as an object whose id the first-level review below needs.
        val id = runBlocking { ana.submitLeave("lt-ap", workday(0).toString(), workday(0).toString(), "").get("id").asString }
        // Marta's approval is the first level; the request then waits for Carlos as second-level
        // approver.
        runBlocking { api("marta@espacio.test", "marta123").reviewLeave(id, "APPROVED") }
        openAs("carlos@espacio.test", "carlos123")
        compose.waitFor("Ana López · Responsable: Marta Gómez")
        compose.tap("Aprobar")
        compose.waitUntil(10_000) { !compose.shows("Aprobaciones de segundo nivel") }
        // first holds Ana's own requests, and the only one must now be APPROVED.
        assertEquals("APPROVED", runBlocking { ana.getLeaves().first.single().status })
    }

    @Test fun teamCalendarShowsApprovedLeaveOnItsDays() {
        val day = workday(0)
        val ana = api("ana@espacio.test", "ana123")
        val id = runBlocking { ana.submitLeave("lt-vac", day.toString(), day.toString(), "").get("id").asString }
        runBlocking { api("marta@espacio.test", "marta123").reviewLeave(id, "APPROVED") }
        openAs("marta@espacio.test", "marta123")
        compose.tap("Empleado del equipo")
        compose.tap("· Ana López")
        // Taps Mes siguiente once per month between now and the leave day, which is no tap when
        // that day falls in the current month.
        repeat(ChronoUnit.MONTHS.between(YearMonth.now(), YearMonth.from(day)).toInt()) { compose.tap("Mes siguiente") }
        compose.waitFor("1 día(s) con ausencia")
        // Matches a node that shows Vacaciones and has a sibling showing the day number; exactly
        // one such cell is expected.
        val cell = hasText("Vacaciones") and hasAnySibling(hasText(day.dayOfMonth.toString()))
        assertEquals(1, compose.onAllNodes(cell).fetchSemanticsNodes().size)
    }
}
