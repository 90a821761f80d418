/*
 * Leave screen showing the user's requests with a form to ask for leave, this year's balances, two
 * approval lists and a team calendar. All data sits in states remembered here. Loads, the submit
 * and the approve or reject actions each receive those same holders. leaveScreenReload fills them
 * in order (requests, types, balances, calendar) and stops at the first failure, leaving the later
 * lists as they were.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.LeaveBalanceUi
import com.jalvinor.espacio.model.LeaveRequestUi
import com.jalvinor.espacio.model.LeaveTypeUi
import com.jalvinor.espacio.model.TeamCalendarMemberUi
import com.jalvinor.espacio.ui.theme.Red400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.launch

@Composable
internal fun LeaveScreen(api: PortalApi) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val requests = remember { mutableStateOf(emptyList<LeaveRequestUi>()) }
    val approvals = remember { mutableStateOf(emptyList<LeaveRequestUi>()) }
    val level2Approvals = remember { mutableStateOf(emptyList<LeaveRequestUi>()) }
    val leaveTypes = remember { mutableStateOf(emptyList<LeaveTypeUi>()) }
    val balances = remember { mutableStateOf(emptyList<LeaveBalanceUi>()) }
    val teamMonth = remember { mutableStateOf(YearMonth.now().toString()) }
    val teamScope = remember { mutableStateOf("hierarchy") }
    val teamCalendar = remember { mutableStateOf(emptyList<TeamCalendarMemberUi>()) }
    val selectedMemberId = remember { mutableStateOf("") }
    val selectedTypeId = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val showCreateLeaveModal = remember { mutableStateOf(false) }
    val startDate = remember { mutableStateOf("") }
    val endDate = remember { mutableStateOf("") }
    val startTime = remember { mutableStateOf("") }
    val endTime = remember { mutableStateOf("") }
    val reason = remember { mutableStateOf("") }
    // Keyed on the team month and scope, so changing either reruns the whole reload, not only the
    // calendar fetch. The reload launches in the remembered scope, so this effect returns at once.
    LaunchedEffect(teamMonth.value, teamScope.value) {
        leaveScreenReload(scope, loading, api, requests, approvals, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, selectedTypeId, error)
    }
    // Recomputed on every recomposition. It is null until the types load, or whenever the chosen
    // id is not among them.
    val selectedType = leaveTypes.value.find { it.id == selectedTypeId.value }
    ScreenColumn {
        PortalCard(AppSection.LEAVE.title, "Tus solicitudes") {
            if (loading.value) Text("Cargando…", color = Slate400)
            // While the form is open, the error shows inside the form instead, so it never appears
            // twice.
            if (!showCreateLeaveModal.value) error.value?.let { Text(it, color = Red400) }
            // The call returns a content function, which is applied to this card's column scope.
            LeaveScreenPortalCardContent(scope, api, loading, requests, approvals, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, selectedTypeId, error)(this)
            Button(onClick = { showCreateLeaveModal.value = true }) { Text("Solicitar ausencia") }
        }
        // The form is an inline card between the requests and balance cards. Its fields keep their
        // text after Cancel and on reopening, because nothing here clears them.
        if (showCreateLeaveModal.value) {
            PortalCard("Nueva solicitud") {
                // Shows the type's name but stores its id. Before the types load, it shows the
                // prompt text and opens an empty menu.
                SimpleDropdownField("Tipo de ausencia", selectedType?.name ?: "Selecciona un tipo", leaveTypes.value.map { it.id to it.name }) {
                    selectedTypeId.value = it
                }
                DateField("Fecha de inicio", startDate.value, { startDate.value = it })
                DateField("Fecha de fin", endDate.value, { endDate.value = it })
                // Time fields appear only for a type counted by hours; a null type counts as not
                // by hours.
                if (selectedType?.countByHours == true) {
                    OutlinedTextField(startTime.value, { startTime.value = it }, label = { Text("Hora de inicio") }, placeholder = { Text("HH:MM") })
                    OutlinedTextField(endTime.value, { endTime.value = it }, label = { Text("Hora de fin") }, placeholder = { Text("HH:MM") })
                }
                OutlinedTextField(reason.value, { reason.value = it }, label = { Text("Motivo") })
                error.value?.let { Text(it, color = Red400) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = {
                        scope.launch {
                            // The submit runs in a coroutine from the remembered scope and gets
                            // the resolved type together with every form and list state.
                            leaveScreenSubmit(scope, api, selectedType, selectedTypeId, startDate, endDate, reason, startTime, endTime, showCreateLeaveModal, loading, requests, approvals, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, error)
                        }
                    }) { Text("Enviar") }
                    TextButton(onClick = { showCreateLeaveModal.value = false }) { Text("Cancelar") }
                }
            }
        }
        // The year matches the one leaveScreenReload requests balances for; formatDays shows a
        // missing figure as a dash.
        PortalCard("Saldo ${LocalDate.now().year}") {
            balances.value.forEach { balance ->
                Text(balance.name, color = Slate300, fontWeight = FontWeight.SemiBold)
                Text(
                    "concedidos ${formatDays(balance.grantedDays)} · usados ${formatDays(balance.usedDays)} · " +
                        "pendientes ${formatDays(balance.pendingDays)} · disponibles ${formatDays(balance.availableDays)}",
                    color = Slate400,
                    fontSize = 13.sp,
                )
            }
        }
        // This card appears only when the pending list is not empty.
        if (approvals.value.isNotEmpty()) {
            PortalCard("Aprobaciones pendientes") {
                LeaveRequestsColumnContent(approvals, scope, api, loading, requests, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, selectedTypeId, error)(this)
            }
        }
        if (level2Approvals.value.isNotEmpty()) {
            PortalCard("Aprobaciones de segundo nivel") {
                // Missing employee or type names fall back to generic labels.
                level2Approvals.value.forEach { approval ->
                    Text(approval.employeeName ?: "Empleado del equipo", color = Slate300, fontWeight = FontWeight.SemiBold)
                    Text("${approval.absenceTypeName ?: "Ausencia"} · ${approval.startDate} → ${approval.endDate}", color = Slate400, fontSize = 13.sp)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Both actions are function references with the same parameter list, so
                        // one loop builds both buttons. Each button calls whichever action is
                        // paired with its label.
                        listOf("Aprobar" to ::launchApproveLeave, "Rechazar" to ::launchRejectLeave).forEach { (label, review) ->
                            OutlinedButton(onClick = {
                                review(api, approval, scope, loading, requests, approvals, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, selectedTypeId, error)
                            }) { Text(label) }
                        }
                    }
                }
            }
        }
        PortalCard("Calendario del equipo") {
            // This is null when the calendar is empty, because the reload then sets the selected
            // id to an empty string.
            val selectedMember = teamCalendar.value.find { it.id == selectedMemberId.value }
            // LeaveTeamCalendarColumn gets the writable month and scope states; writing either one
            // reruns the reload effect above.
            with(LeaveTeamCalendarColumn(selectedMember, teamMonth, teamScope, teamCalendar, selectedMemberId)) { Content() }
        }
    }
}
