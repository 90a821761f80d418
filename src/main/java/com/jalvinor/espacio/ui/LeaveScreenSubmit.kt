/*
 * Submits a new leave request built from the form's MutableState holders, reading their values at
 * call time. On success it clears the reason, closes the create modal and hands the list, filter
 * and selection states to leaveScreenReload. On failure only the error state is set.
 */
package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.LeaveBalanceUi
import com.jalvinor.espacio.model.LeaveRequestUi
import com.jalvinor.espacio.model.LeaveTypeUi
import com.jalvinor.espacio.model.TeamCalendarMemberUi
import kotlinx.coroutines.CoroutineScope

/**
 * Most parameters are not read here but forwarded unchanged to leaveScreenReload; scope is only
 * passed through.
 */
suspend fun leaveScreenSubmit(
    scope: CoroutineScope,
    api: PortalApi,
    selectedType: LeaveTypeUi?,
    selectedTypeId: MutableState<String>,
    startDate: MutableState<String>,
    endDate: MutableState<String>,
    reason: MutableState<String>,
    startTime: MutableState<String>,
    endTime: MutableState<String>,
    showCreateLeaveModal: MutableState<Boolean>,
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
    error: MutableState<String?>
) {
    // A failed submission is captured rather than thrown, and a previous error value is not
    // cleared here on success.
    runCatching {
        // Hour fields are sent only for a type that counts by hours: a null selectedType, or one
        // with countByHours false, sends null for both times whatever they hold.
        api.submitLeave(
            selectedTypeId.value,
            startDate.value,
            endDate.value,
            reason.value,
            if (selectedType?.countByHours == true) startTime.value else null,
            if (selectedType?.countByHours == true) endTime.value else null
        )
    }.onSuccess {
        // Only the reason is reset, so dates, times and the selected type stay filled for the next
        // request.
        reason.value = ""
        showCreateLeaveModal.value = false
        // Refresh the leave data after a successful submission
        leaveScreenReload(
            scope,
            loading,
            api,
            requests,
            approvals,
            level2Approvals,
            leaveTypes,
            balances,
            teamMonth,
            teamScope,
            teamCalendar,
            selectedMemberId,
            selectedTypeId,
            error
        )
    }.onFailure { error.value = it.message }
}
