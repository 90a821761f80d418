/*
 * Shows a month calendar of remote and office days, for the user or for an employee found by
 * search, plus a team summary. Three effects load data. Employee search reruns on the query. The
 * month reruns on month, employee or version. The team reruns on month, team scope or version.
 * Tapping an editable day saves the opposite mode and then bumps version, which reloads both the
 * month and the team. All loads write to one error state.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ChatEmployeeUi
import com.jalvinor.espacio.model.RemoteDayUi
import com.jalvinor.espacio.model.RemoteMonthUi
import com.jalvinor.espacio.model.RemoteTeamMemberUi
import com.jalvinor.espacio.ui.theme.Amber400
import com.jalvinor.espacio.ui.theme.Blue300
import com.jalvinor.espacio.ui.theme.Mint400
import com.jalvinor.espacio.ui.theme.Red400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import kotlinx.coroutines.launch
import java.time.YearMonth

@Composable
internal fun RemoteScreen(api: PortalApi) {
    val scope = rememberCoroutineScope()
    // Held as YearMonth's string form and parsed back on every composition.
    val month = remember { mutableStateOf(YearMonth.now().toString()) }
    val query = remember { mutableStateOf("") }
    val employees = remember { mutableStateOf(emptyList<ChatEmployeeUi>()) }
    val employeeId = remember { mutableStateOf<String?>(null) }
    val state = remember { mutableStateOf<RemoteMonthUi?>(null) }
    val teamScope = remember { mutableStateOf("hierarchy") }
    val team = remember { mutableStateOf(emptyList<RemoteTeamMemberUi>()) }
    val error = remember { mutableStateOf<String?>(null) }
    // Bumped after each saved day, so the month and the team load again.
    val version = remember { mutableStateOf(0) }
    // Parsed anew on each composition; a month string YearMonth cannot parse throws here.
    val yearMonth = YearMonth.parse(month.value)
    // A new query cancels the run for the old one, so only the latest search is in flight. A
    // failure keeps the previous list.
    LaunchedEffect(query.value) {
        runCatching { api.getChatEmployees(query.value) }.onSuccess { employees.value = it }.onFailure { error.value = it.message }
    }
    // A null employeeId asks for the user's own month.
    LaunchedEffect(month.value, employeeId.value, version.value) {
        runCatching { api.getRemoteMonth(yearMonth.year, yearMonth.monthValue, employeeId.value) }
            .onSuccess { state.value = it; error.value = null }.onFailure { error.value = it.message }
    }
    LaunchedEffect(month.value, teamScope.value, version.value) {
        runCatching { api.getRemoteTeam(yearMonth.year, yearMonth.monthValue, teamScope.value) }
            .onSuccess { team.value = it }.onFailure { error.value = it.message }
    }
    ScreenColumn {
        PortalCard(AppSection.REMOTE.title) {
            // The section gets the month, search and employee states, so picking an employee there
            // changes the month effect's key.
            with(RemoteScreenSection(month, query, employees, employeeId, state)) { Content() }
            error.value?.let { Text(it, color = Red400) }
            // Keyed by dateStr, so MonthGrid's date strings must match it exactly; a date missing
            // from the map gets an empty cell.
            val days = state.value?.days.orEmpty().associateBy { it.dateStr }
            MonthGrid(month.value) { date ->
                days[date]?.let { day ->
                    RemoteDayCell(day, employeeId.value == null && !day.isWeekend && !day.isHoliday) {
                        scope.launch {
                            // REMOTE becomes OFFICE, and any other mode, including OFFICE or none,
                            // becomes REMOTE.
                            runCatching { api.saveRemote(day.dateStr, if (day.mode == "REMOTE") "OFFICE" else "REMOTE") }
                                .onSuccess { version.value++ }.onFailure { error.value = it.message }
                        }
                    }
                }
            }
        }
        PortalCard("Equipo") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The id is what goes to getRemoteTeam, and the label is only shown.
                listOf("hierarchy" to "Mi equipo", "peers" to "Compañeros").forEach { (id, label) ->
                    FilterChip(selected = teamScope.value == id, onClick = { teamScope.value = id }, label = { Text(label) })
                }
            }
            team.value.forEach { member ->
                Column(Modifier.padding(start = (16 * member.depth).dp)) {
                    Text(member.displayName, color = Slate300, fontWeight = FontWeight.SemiBold)
                    Text("${member.officeDays} oficina · ${member.remoteDays} remoto · ${member.absentDays} ausente", color = Slate400, fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
private fun RemoteDayCell(day: RemoteDayUi, editable: Boolean, onToggle: () -> Unit) {
    // The order decides the label: holiday beats weekend, which beats absent, which beats mode, so
    // a holiday on a weekend shows "Fest.".
    val (text, color) = when {
        day.isHoliday -> "Fest." to Red400
        day.isWeekend -> "Finde" to Slate400
        day.isAbsent -> "Aus." to Amber400
        day.mode == "REMOTE" -> "Rem." to Mint400
        day.mode == "OFFICE" -> "Ofic." to Blue300
        else -> "—" to Slate400
    }
    val shape = RoundedCornerShape(8.dp)
    Column(
        Modifier.fillMaxWidth().background(color.copy(alpha = 0.16f), shape)
            .border(1.dp, if (day.isToday) Slate300 else Color.Transparent, shape)
            .clickable(enabled = editable, onClick = onToggle).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("${day.dayNum}", color = Slate300, fontSize = 12.sp)
        Text(text, color = color, fontSize = 10.sp)
    }
}
