/*
 * Holds one day's date, weekday number, worked minutes and attendance segments.
 */
package com.jalvinor.espacio.model

data class AttendanceWeekDayUi(
    val date: String,
    val isoWeekday: Int,
    val workMinutes: Int,
    val segments: List<AttendanceSegmentUi>,
)
