package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.LeaveBalanceUi
import com.jalvinor.espacio.model.LeaveRequestUi
import com.jalvinor.espacio.model.LeaveTypeUi
import com.jalvinor.espacio.model.TeamCalendarMemberUi
import kotlinx.coroutines.CoroutineScope

/**
 * Sends REJECTED for ui.id; the state holders are here only to be handed to leaveScreenReload.
 */
internal suspend fun rejectLeave(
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
  runCatching { api.reviewLeave(ui.id, "REJECTED") }
    .onSuccess {
      // Lists refresh only once reviewLeave has completed without an exception.
      leaveScreenReload(scope, loading, api, requests, approvals, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, selectedTypeId, error)
    }
    .onFailure {
      // runCatching catches whatever reviewLeave throws; its message replaces error and the lists
      // stay unchanged.
      error.value = it.message
    }
}
