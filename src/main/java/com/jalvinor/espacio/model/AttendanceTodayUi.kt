/*
 * Gathers a day's attendance state: the start of any open entry, worked and target minutes, an
 * optional holiday name and schedule, permission flags, and segments.
 */
package com.jalvinor.espacio.model

data class AttendanceTodayUi(
    val date: String,
    val openEntryStartAt: String?,
    val totalWorkMinutes: Int,
    val targetMinutes: Int,
    val holidayName: String?,
    val requiresLocation: Boolean,
    val canEditAttendance: Boolean,
    val isPromoterFFIO: Boolean,
    val horarioHoy: HorarioHoyUi?,
    val segments: List<AttendanceSegmentUi>,
)
