/*
 * Holds one calendar day's worked minutes and its optional leave type, status and name.
 */
package com.jalvinor.espacio.model

data class TeamCalendarDayUi(
    val date: String,
    val workMinutes: Int,
    val leaveType: String?,
    val leaveStatus: String?,
    val leaveTypeName: String?,
)
