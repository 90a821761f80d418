/*
 * Checks the read-only help, objectives and schedule screens by the texts they show for Ana's
 * data. Each assertion passes the expected text as its message, so a failure names the missing
 * text.
 */
package com.jalvinor.espacio

import org.junit.Assert.assertTrue
import org.junit.Test
import java.time.YearMonth

class InfoScreensTest : AppTestBase() {
    @Test fun helpShowsTopicsByCategory() {
        signIn("ana@espacio.test", "ana123")
        open("Ayuda")
        compose.waitFor("Uso de la app")
        listOf("Normativa", "Pedir una ausencia", "Vacaciones, asuntos propios y horas médicas.", "• Una reserva por persona y día.")
            .forEach { assertTrue(it, compose.shows(it)) }
    }

    @Test fun objectivesShowMonthsAndShareReached() {
        signIn("ana@espacio.test", "ana123")
        open("Objetivos")
        compose.waitFor("Septiembre 2026")
        // Ventas 35 against Objetivo 40 is 87.5 %, which the screen shows as 88 %.
        listOf("Objetivo 40 · Ventas 35", "88 % alcanzado", "Octubre 2026", "110 % alcanzado").forEach { assertTrue(it, compose.shows(it)) }
    }

    @Test fun scheduleShowsDaysOfChosenMonth() {
        signIn("ana@espacio.test", "ana123")
        open("Mi horario")
        compose.tap("Mes siguiente")
        // Computing the month from today keeps the expected dates right on any run date; LocalDate
        // prints them as yyyy-MM-dd, as the screen shows them.
        val month = YearMonth.now().plusMonths(1)
        compose.waitFor("${month.atDay(1)} · Oficina Madrid")
        listOf("${month.atEndOfMonth()} · Oficina Madrid", "Mañana 08:00–14:00 · Tarde 15:00–18:00 · 9.0 h teóricas",
            "Mañana 08:00–15:00 · 7.0 h teóricas", "Sin turno").forEach { assertTrue(it, compose.shows(it)) }
    }
}
