/*
 * Shows three reports for a month picked with MonthSwitcher: the year's leave balances, the
 * month's attendance and the month's imputations. One effect loads all three, one after another,
 * whenever the month changes. ReportCard draws each list with dividers and an empty text, and
 * ReportRow puts a label on the left and a value on the right.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.AttendanceReportRowUi
import com.jalvinor.espacio.model.BalanceReportUi
import com.jalvinor.espacio.model.ImputationReportRowUi
import com.jalvinor.espacio.ui.theme.Amber400
import com.jalvinor.espacio.ui.theme.Mint400
import com.jalvinor.espacio.ui.theme.Red400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceAlt
import java.time.YearMonth

@Composable
internal fun ReportsScreen(api: PortalApi) {
    val month = remember { mutableStateOf(YearMonth.now().toString()) }
    val balances = remember { mutableStateOf<List<BalanceReportUi>>(emptyList()) }
    val attendance = remember { mutableStateOf<List<AttendanceReportRowUi>>(emptyList()) }
    val imputations = remember { mutableStateOf<List<ImputationReportRowUi>>(emptyList()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Parsed from the month string on each composition; balances use only its year.
    val selected = YearMonth.parse(month.value)

    // Keyed on the month string, so moving to another month in the same year also fetches the
    // balances again.
    LaunchedEffect(month.value) {
        // The calls run in order and each one writes its list as soon as it returns. If the
        // attendance call throws, the balances are already new but attendance and imputations keep
        // the previous month's rows.
        runCatching {
            balances.value = api.getBalanceReport(selected.year)
            attendance.value = api.getAttendanceReport(selected.year, selected.monthValue)
            imputations.value = api.getImputationReport(selected.year, selected.monthValue)
        }.onSuccess { error.value = null }.onFailure { error.value = it.message ?: "No se pudieron cargar los informes." }
    }

    ScreenColumn {
        PortalCard(AppSection.REPORTS.title) {
            MonthSwitcher(month.value) { month.value = it }
            error.value?.let { Text(it, color = Red400) }
        }
        // The title shows the year alone, matching getBalanceReport's year argument.
        ReportCard("Saldos ${selected.year}", balances.value) { b ->
            ReportRow(b.name, "${formatDays(b.availableDays)} disponibles")
            Text("Concedidos ${formatDays(b.grantedDays)} · usados ${formatDays(b.usedDays)} · pendientes ${formatDays(b.pendingDays)}", color = Slate400, fontSize = 13.sp)
        }
        ReportCard("Fichajes ${month.value}", attendance.value) { r ->
            ReportRow(r.date, "${formatMinutes(r.workMinutes)} de ${formatMinutes(r.targetMinutes)}")
            // A negative difference is amber; zero or more is green.
            Badge("Diferencia ${formatMinutes(r.diffMinutes)}", if (r.diffMinutes < 0) Amber400 else Mint400)
        }
        ReportCard("Imputaciones ${month.value}", imputations.value) { r ->
            ReportRow("${r.workDate} · ${r.projectName}", formatMinutes(r.minutes))
            // Notes show only when non-null and not blank.
            r.notes?.takeIf(String::isNotBlank)?.let { Text(it, color = Slate400, fontSize = 13.sp) }
        }
    }
}

@Composable
private fun <T> ReportCard(title: String, rows: List<T>, row: @Composable (T) -> Unit) {
    PortalCard(title) {
        rows.forEach {
            row(it)
            // A divider follows every row, including the last.
            HorizontalDivider(color = SurfaceAlt)
        }
        // With no rows, the card still shows its title and this text.
        if (rows.isEmpty()) Text("Sin datos para este periodo.", color = Slate400)
    }
}

@Composable
private fun ReportRow(label: String, value: String) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the label all the leftover width, so the value stays at the right edge
        // and long labels wrap instead of pushing it off.
        Text(label, color = Slate300, modifier = Modifier.weight(1f))
        Text(value, color = Slate300)
    }
}
