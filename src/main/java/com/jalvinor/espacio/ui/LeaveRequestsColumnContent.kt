/*
 * Renders the list of pending leave approvals as a stack of cards, each with the employee, absence
 * type and date range, a status badge, and approve and reject buttons. The class keeps references
 * to shared mutable state holders and a coroutine scope supplied by its caller. Each button
 * launches a coroutine in that scope that passes the chosen approval, the API and every state
 * holder on to approveLeave or rejectLeave.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.LeaveBalanceUi
import com.jalvinor.espacio.model.LeaveRequestUi
import com.jalvinor.espacio.model.LeaveTypeUi
import com.jalvinor.espacio.model.TeamCalendarMemberUi
import com.jalvinor.espacio.ui.theme.Amber400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceAlt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds no state of its own; every field is a caller-owned holder, so writes made through them are
 * seen by any other UI that reads the same holders.
 */
internal class LeaveRequestsColumnContent(
    private val approvalsState: MutableState<List<LeaveRequestUi>>,
    private val scope: CoroutineScope,
    private val api: PortalApi,
    private val loadingState: MutableState<Boolean>,
    private val requestsState: MutableState<List<LeaveRequestUi>>,
    private val level2ApprovalsState: MutableState<List<LeaveRequestUi>>,
    private val leaveTypesState: MutableState<List<LeaveTypeUi>>,
    private val balancesState: MutableState<List<LeaveBalanceUi>>,
    private val teamMonthState: MutableState<String>,
    private val teamScopeState: MutableState<String>,
    private val teamCalendarState: MutableState<List<TeamCalendarMemberUi>>,
    private val selectedMemberIdState: MutableState<String>,
    private val selectedTypeIdState: MutableState<String>,
    private val errorState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Reading approvalsState.value during composition subscribes this content to it, so
        // replacing the list recomposes the cards; an empty list draws nothing.
        approvalsState.value.forEach { approval ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // A null employee name shows the fixed fallback label instead.
                Text(approval.employeeName ?: "Empleado del equipo", color = Slate300, fontWeight = FontWeight.SemiBold)
                // A null absence type falls back to "Ausencia", giving for example "Ausencia ·
                // 2024-05-01 → 2024-05-03".
                Text(
                    "${approval.absenceTypeName ?: "Ausencia"} · ${approval.startDate} → ${approval.endDate}",
                    color = Slate400,
                    fontSize = 13.sp,
                )
                // The status is shown as given in the approval, always in the amber colour
                // whatever its value.
                Badge(approval.status, Amber400)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Button(
                        onClick = {
                            scope.launch {
                                // The work is launched rather than run in onClick, so the click
                                // returns at once and the coroutine lives, and is cancelled, with
                                // the supplied scope.
                                approveLeave(api, approval, scope, loadingState, requestsState, approvalsState, level2ApprovalsState, leaveTypesState, balancesState, teamMonthState, teamScopeState, teamCalendarState, selectedMemberIdState, selectedTypeIdState, errorState)
                            }
                        },
                        content = { Text("Aprobar") },
                    )
                    OutlinedButton(
                        onClick = {
                            scope.launch {
                                // Receives the same arguments in the same order as the approve
                                // call.
                                rejectLeave(api, approval, scope, loadingState, requestsState, approvalsState, level2ApprovalsState, leaveTypesState, balancesState, teamMonthState, teamScopeState, teamCalendarState, selectedMemberIdState, selectedTypeIdState, errorState)
                            }
                        },
                        content = { Text("Rechazar") },
                    )
                }
                // Closes each card so consecutive approvals are visually separated.
                HorizontalDivider(color = SurfaceAlt)
            }
        }
    }
}
