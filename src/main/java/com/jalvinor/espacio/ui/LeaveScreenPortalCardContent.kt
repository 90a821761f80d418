/*
 * Renders the signed-in user's leave requests from Compose state shared with the caller, with
 * actions to refresh the list, cancel a pending request or ask for an approved one to be
 * cancelled. All state holders belong to the caller. Reading requests.value during composition
 * makes this content recompose whenever that list is replaced. Each change goes through PortalApi;
 * on success it calls leaveScreenReload with every state holder, and on failure it writes the
 * message into error.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AssistChip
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
import com.jalvinor.espacio.ui.theme.Blue300
import com.jalvinor.espacio.ui.theme.Mint400
import com.jalvinor.espacio.ui.theme.Red400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceAlt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Card content of the leave screen: refresh action and the user's own leave requests.
internal class LeaveScreenPortalCardContent(
    private val scope: CoroutineScope,
    private val api: PortalApi,
    private val loading: MutableState<Boolean>,
    private val requests: MutableState<List<LeaveRequestUi>>,
    private val approvals: MutableState<List<LeaveRequestUi>>,
    private val level2Approvals: MutableState<List<LeaveRequestUi>>,
    private val leaveTypes: MutableState<List<LeaveTypeUi>>,
    private val balances: MutableState<List<LeaveBalanceUi>>,
    private val teamMonth: MutableState<String>,
    private val teamScope: MutableState<String>,
    private val teamCalendar: MutableState<List<TeamCalendarMemberUi>>,
    private val selectedMemberId: MutableState<String>,
    private val selectedTypeId: MutableState<String>,
    private val error: MutableState<String?>
) {
    /**
     * As an operator, an instance is called like a function, content(columnScope), and it emits
     * its rows into whatever layout is composing at that point.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Unlike the cancel buttons, the refresh chip calls leaveScreenReload straight from
            // the click handler rather than inside scope.launch; it hands over scope and every
            // state holder.
            AssistChip(onClick = { leaveScreenReload(scope, loading, api, requests, approvals, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, selectedTypeId, error) }, label = { Text("Refrescar") })
        }
        // Requests are shown in list order, with no sorting or filtering here; each one becomes a
        // column of title, dates, optional notes, status badge, actions and divider.
        requests.value.forEach { request ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                // Only null falls back to "Solicitud"; an empty or blank name is shown as it is.
                Text(request.absenceTypeName ?: "Solicitud", color = Slate300, fontWeight = FontWeight.SemiBold)
                Text(buildString {
                    // Dates are joined as received, with no parsing or formatting.
                    append(request.startDate + " → " + request.endDate)
                    // The time part appears if either time is non-blank, and a null side shows
                    // "--:--". For example, "09:00" and null give " · 09:00 / --:--", while
                    // "09:00" and "" give " · 09:00 / ".
                    if (!request.startTime.isNullOrBlank() || !request.endTime.isNullOrBlank()) {
                        append(" · ${request.startTime ?: "--:--"} / ${request.endTime ?: "--:--"}")
                    }
                }, color = Slate400, fontSize = 13.sp)
                // A null or blank reason or reviewer note drops its line entirely instead of
                // showing an empty one.
                request.reason?.takeIf(String::isNotBlank)?.let { Text(it, color = Slate400, fontSize = 12.sp) }
                request.reviewerNotes?.takeIf(String::isNotBlank)?.let { Text("Revisión: $it", color = Blue300, fontSize = 12.sp) }
                // Statuses are compared exactly, so any value other than "APPROVED" or "PENDING"
                // is shown in red, including "CANCELLED", "CANCEL_REQUESTED" and lower-case
                // variants.
                Badge(request.status, when (request.status) {
                    "APPROVED" -> Mint400
                    "PENDING" -> Amber400
                    else -> Red400
                })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // The two buttons exclude each other by status, so any other status leaves
                    // this row empty.
                    if (request.status == "PENDING") {
                        OutlinedButton(onClick = {
                            scope.launch {
                                // A pending request is cancelled directly. On success every list
                                // is reloaded, not just this one, so approvals, balances and the
                                // calendar stay consistent. On failure the server's error text
                                // (the exception message) wins, then the fixed text.
                                runCatching { api.updateOwnLeave(request.id, "CANCELLED") }
                                    .onSuccess { leaveScreenReload(scope, loading, api, requests, approvals, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, selectedTypeId, error) }
                                    .onFailure { error.value = it.message ?: "No se pudo anular la solicitud." }
                            }
                        }) { Text("Anular") }
                    }
                    if (request.status == "APPROVED") {
                        OutlinedButton(onClick = {
                            scope.launch {
                                // An approved request is not cancelled outright; it is moved to
                                // "CANCEL_REQUESTED". Reloading on success and reporting on
                                // failure work the same way as in the pending branch.
                                runCatching { api.updateOwnLeave(request.id, "CANCEL_REQUESTED") }
                                    .onSuccess { leaveScreenReload(scope, loading, api, requests, approvals, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, selectedTypeId, error) }
                                    .onFailure { error.value = it.message ?: "No se pudo pedir anulación." }
                            }
                        }) { Text("Pedir anular") }
                    }
                }
                // Drawn after every request, including the last one.
                HorizontalDivider(color = SurfaceAlt)
            }
        }
        // loading is not checked here, so this text shows whenever the list is empty, below the
        // refresh chip.
        if (requests.value.isEmpty()) Text("No hay solicitudes todavía.", color = Slate400)
    }
}
