/*
 * Groups a week's per-day attendance entries under the week's start date.
 */
package com.jalvinor.espacio.model

data class AttendanceWeekUi(
    val weekStart: String,
    val days: List<AttendanceWeekDayUi>,
)
