package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.LeaveBalanceUi
import com.jalvinor.espacio.model.LeaveRequestUi
import com.jalvinor.espacio.model.LeaveTypeUi
import com.jalvinor.espacio.model.TeamCalendarMemberUi
import kotlinx.coroutines.CoroutineScope

/**
 * Sends APPROVED for ui.id; all the state holders are passed only so leaveScreenReload can refresh
 * them.
 */
internal suspend fun approveLeave(
  api: PortalApi,
  ui: LeaveRequestUi,
  scope: CoroutineScope,
  loading: MutableState<Boolean>,
  requests: MutableState<List<LeaveRequestUi>>,
  approvals: MutableState<List<LeaveRequestUi>>,
  level2Approvals: MutableState<List<LeaveRequestUi>>,
  leaveTypes: MutableState<List<LeaveTypeUi>>,
  balances: MutableState<List<LeaveBalanceUi>>,
  teamMonth: MutableState<String>,
  teamScope: MutableState<String>,
  teamCalendar: MutableState<List<TeamCalendarMemberUi>>,
  selectedMemberId: MutableState<String?>,
  selectedTypeId: MutableState<String>,
  error: MutableState<String?>
) {
  runCatching { api.reviewLeave(ui.id, "APPROVED") }
    .onSuccess {
      // The reload runs only after reviewLeave returns without throwing.
      leaveScreenReload(scope, loading, api, requests, approvals, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, selectedTypeId, error)
    }
    .onFailure {
      // On failure nothing reloads, so the lists keep their earlier contents.
      error.value = it.message
    }
}
