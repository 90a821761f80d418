package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.LeaveBalanceUi
import com.jalvinor.espacio.model.LeaveRequestUi
import com.jalvinor.espacio.model.LeaveTypeUi
import com.jalvinor.espacio.model.TeamCalendarMemberUi
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reloads everything the leave screen shows, in scope: own requests and both approval lists, the
 * leave types, this year's balances and the team calendar for teamMonth/teamScope. A member and a
 * type that are no longer listed (or were never chosen, "") fall back to the first one.
 */
internal fun leaveScreenReload(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    api: PortalApi,
    requests: MutableState<List<LeaveRequestUi>>,
    approvals: MutableState<List<LeaveRequestUi>>,
    level2Approvals: MutableState<List<LeaveRequestUi>>,
    leaveTypes: MutableState<List<LeaveTypeUi>>,
    balances: MutableState<List<LeaveBalanceUi>>,
    teamMonth: MutableState<String>,
    teamScope: MutableState<String>,
    teamCalendar: MutableState<List<TeamCalendarMemberUi>>,
    selectedMemberId: MutableState<String>,
    selectedTypeId: MutableState<String>,
    error: MutableState<String?>,
) {
    scope.launch {
        loading.value = true
        runCatching {
            val (own, pending, level2) = api.getLeaves()
            requests.value = own
            approvals.value = pending
            level2Approvals.value = level2
            leaveTypes.value = api.getLeaveTypes()
            balances.value = api.getLeaveBalances(LocalDate.now().year)
            teamCalendar.value = api.getLeaveTeamCalendar(teamMonth.value, teamScope.value)
            if (teamCalendar.value.none { it.id == selectedMemberId.value }) {
                selectedMemberId.value = teamCalendar.value.firstOrNull()?.id.orEmpty()
            }
            if (leaveTypes.value.none { it.id == selectedTypeId.value }) {
                selectedTypeId.value = leaveTypes.value.firstOrNull()?.id.orEmpty()
            }
        }.onSuccess { error.value = null }.onFailure { leaveScreenSetError(error, it.message) }
        loading.value = false
    }
}

internal fun leaveScreenSetError(error: MutableState<String?>, message: String?) {
    error.value = message ?: "No se pudieron cargar las ausencias."
}
