/*
 * Draws one team member's leave calendar for a month, with a month switcher, two scope chips, a
 * member picker and a grid of coloured day cards. All state lives in the MutableState holders
 * passed in, and the controls write back to them. selectedMember is a plain value fixed at
 * construction, so a pick in the dropdown only updates selectedMemberId and the detail shown stays
 * the member that was supplied.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.model.TeamCalendarMemberUi
import com.jalvinor.espacio.ui.theme.Amber400
import com.jalvinor.espacio.ui.theme.Blue300
import com.jalvinor.espacio.ui.theme.Mint400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceAlt

class LeaveTeamCalendarColumn(
    private val selectedMember: TeamCalendarMemberUi?,
    private val teamMonth: MutableState<String>,
    private val teamScope: MutableState<String>,
    private val teamCalendar: MutableState<List<TeamCalendarMemberUi>>,
    private val selectedMemberId: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The new month is written to teamMonth, and MonthGrid below reads the same value.
        MonthSwitcher(teamMonth.value) { teamMonth.value = it }
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Scope is a plain string, and these chips only ever set "hierarchy" or "peers". Any
            // other value leaves both chips unselected.
            FilterChip(
                selected = teamScope.value == "hierarchy",
                onClick = { teamScope.value = "hierarchy" },
                label = { Text("Organizacional") },
            )
            FilterChip(
                selected = teamScope.value == "peers",
                onClick = { teamScope.value = "peers" },
                label = { Text("Colegas") },
            )
        }
        SimpleDropdownField(
            label = "Empleado del equipo",
            value = selectedMember?.displayName ?: "Selecciona un empleado",
            options = teamCalendar.value.map { it.id to "${"· ".repeat(it.depth)}${it.displayName}" },
        ) { selectedMemberId.value = it }
        // Nothing below is drawn when no member is supplied.
        selectedMember?.let { member ->
            Text(member.displayName, color = Slate300, fontWeight = FontWeight.Bold)
            Text(
                "${member.jobTitle ?: "Sin cargo"} · ${member.daysWithLeave} día(s) con ausencia",
                color = Slate400,
                fontSize = 12.sp,
            )
            // If two entries share a date, associateBy keeps the last one.
            val memberByDate = member.days.associateBy { it.date }
            MonthGrid(teamMonth.value) { date ->
                val day = date?.let { memberByDate[it] }
                // The first matching branch wins. A day that has a leaveType but status PENDING is
                // amber, not mint. A worked day without leave is blue.
                val container =
                    when {
                        date == null -> SurfaceAlt.copy(alpha = 0.15f)
                        day?.leaveStatus == "PENDING" || day?.leaveStatus == "CANCEL_REQUESTED" ->
                            Amber400.copy(alpha = 0.18f)
                        // When day is null, leaveType is also null and isNullOrBlank is true, so
                        // this branch fails.
                        !day?.leaveType.isNullOrBlank() -> Mint400.copy(alpha = 0.18f)
                        day != null && day.workMinutes > 0 -> Blue300.copy(alpha = 0.12f)
                        else -> SurfaceAlt
                    }
                Card(
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = container),
                ) { LeaveDayCardBody(date, day) }
            }
        }
    }
}
