/*
 * Checks the reports screen over three months. An imputation added through PortalApi on the 15th
 * of last month must appear with its project, duration and note. The next month shows the empty
 * text in both of its sections, and the date of the first attendance row read from the API must
 * appear as a whole text.
 */
package com.jalvinor.espacio

import androidx.compose.ui.test.hasText
import com.jalvinor.espacio.data.PortalApi
import java.time.YearMonth
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Test

class ReportsTest : AppTestBase() {
    @Test fun reportsListTheMonthsRowsAndSayWhenEmpty() {
        val month = YearMonth.now().minusMonths(1)
        val day = month.atDay(15).toString()
        val firstRow = runBlocking {
            val api = PortalApi(portal.baseUrl, PortalApi(portal.baseUrl).login("ana@espacio.test", "ana123").token)
            // The duration is sent as hours:minutes, so "1:30" is shown as 1h 30m.
            api.addImputation("prj-1", day, "1:30", "Copias")
            api.getAttendanceReport(month.year, month.monthValue).first()
        }
        signIn("ana@espacio.test", "ana123")
        open("Informes")
        compose.tap("Mes siguiente")
        // Two empty texts mean both lists of the next month have no rows.
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Sin datos para este periodo.")).fetchSemanticsNodes().size == 2 }
        compose.tap("Mes anterior")
        // Two taps back from the next month reach last month, where the imputation was added.
        compose.tap("Mes anterior")
        compose.waitFor("$day · Migración de correo")
        assertTrue(compose.shows("1h 30m"))
        assertTrue(compose.shows("Copias"))
        assertTrue(compose.shows(firstRow.date, substring = false))
        assertTrue(compose.shows("22 disponibles"))
    }
}
