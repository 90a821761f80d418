/*
 * Checks the remote-work calendar. Ana toggles one of her own working days to remote and back,
 * then opens Marta's month, where a tap changes nothing. The day is taken from PortalApi as the
 * month's first day that is neither a weekend nor a holiday, and the server is read again at the
 * end.
 */
package com.jalvinor.espacio

import com.jalvinor.espacio.data.PortalApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.LocalDate

class RemoteTest : AppTestBase() {
    @Test fun ownWorkingDayTogglesAndOthersMonthIsReadOnly() {
        val today = LocalDate.now()
        val api = runBlocking { PortalApi(portal.baseUrl, PortalApi(portal.baseUrl).login("ana@espacio.test", "ana123").token) }
        val day = runBlocking { api.getRemoteMonth(today.year, today.monthValue) }.days.first { !it.isWeekend && !it.isHoliday }
        signIn("ana@espacio.test", "ana123")
        open("Teletrabajo")
        // substring = false requires the whole text, so "0 remoto" cannot match "10 remoto".
        compose.waitFor("0 remoto", substring = false)
        compose.tap("${day.dayNum}")
        compose.waitFor("1 remoto", substring = false)
        // A second tap on the same day sets it to office, so the count reads 1 oficina.
        compose.tap("${day.dayNum}")
        compose.waitFor("1 oficina", substring = false)
        compose.typeInto("Buscar empleado", "Marta")
        compose.waitFor("Mi planificación")
        compose.tap("Empleado")
        compose.tap("Marta Gómez")
        compose.waitFor("Vista en solo lectura")
        compose.waitFor("0 oficina", substring = false)
        // In Marta's read-only view a tap on the same day number must leave her office count at 0.
        compose.tap("${day.dayNum}")
        compose.waitForIdle()
        assertTrue(compose.shows("0 oficina", substring = false))
        // After the two toggles Ana's day is stored as OFFICE on the server.
        assertEquals("OFFICE", runBlocking { api.getRemoteMonth(today.year, today.monthValue) }.days.first { it.dateStr == day.dateStr }.mode)
    }
}
