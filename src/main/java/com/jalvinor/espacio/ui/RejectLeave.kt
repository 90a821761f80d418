/*
 * Marks a leave request as rejected through PortalApi.reviewLeave and, only if that call returns
 * without throwing, refreshes the leave-screen state holders through leaveScreenReload. The flow
 * has two entry points: launchRejectLeave starts it in a new coroutine on the given scope and
 * returns immediately, while rejectLeave suspends inside the caller's coroutine. Both take the
 * same fifteen parameters and forward every one except request to the reload. They differ in how a
 * failed review reaches the error state.
 */
package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.LeaveBalanceUi
import com.jalvinor.espacio.model.LeaveRequestUi
import com.jalvinor.espacio.model.LeaveTypeUi
import com.jalvinor.espacio.model.TeamCalendarMemberUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Rejects the request, then reloads the leave data; a failure ends up in the error state.
internal fun launchRejectLeave(
    api: PortalApi,
    request: LeaveRequestUi,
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
    selectedMemberId: MutableState<String>,
    selectedTypeId: MutableState<String>,
    error: MutableState<String?>
) {

    // The launched Job is not kept, so this rejection can only be cancelled together with the
    // whole scope, and it completes after launchRejectLeave has returned.
    scope.launch {
        // Only this status string differs from launchApproveLeave. Only the review call sits inside
        // runCatching, so onFailure sees review errors, with a possibly null message.
        runCatching { api.reviewLeave(request.id, "REJECTED") }
            .onSuccess {
                // The rejected request is not removed from any list here; the lists reflect the
                // new status only once this reload has run, and the reload runs only after a
                // successful review.
                leaveScreenReload(
                    scope = scope,
                    loading = loading,
                    api = api,
                    requests = requests,
                    approvals = approvals,
                    level2Approvals = level2Approvals,
                    leaveTypes = leaveTypes,
                    balances = balances,
                    teamMonth = teamMonth,
                    teamScope = teamScope,
                    teamCalendar = teamCalendar,
                    selectedMemberId = selectedMemberId,
                    selectedTypeId = selectedTypeId,
                    error = error
                )
            }
            .onFailure { leaveScreenSetError(error, it.message) }
    }
}

/**
 * Sends REJECTED for request.id; the state holders are here only to be handed to leaveScreenReload.
 */
internal suspend fun rejectLeave(
  api: PortalApi,
  request: LeaveRequestUi,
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
  selectedMemberId: MutableState<String>,
  selectedTypeId: MutableState<String>,
  error: MutableState<String?>
) {
  // Runs in the caller's coroutine, so rejectLeave suspends until reviewLeave and, on success,
  // leaveScreenReload have returned.
  runCatching { api.reviewLeave(request.id, "REJECTED") }
    .onSuccess {
      // These positional arguments must match leaveScreenReload's parameter order, where scope and
      // loading come before api, so reordering this call's own parameters does not change it.
      leaveScreenReload(scope, loading, api, requests, approvals, level2Approvals, leaveTypes, balances, teamMonth, teamScope, teamCalendar, selectedMemberId, selectedTypeId, error)
    }
    .onFailure {
      // This assigns the message directly instead of calling leaveScreenSetError, as
      // launchRejectLeave does, and a throwable whose message is null leaves error set to null.
      error.value = it.message
    }
}
