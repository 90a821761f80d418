/*
 * Holds one dated report row of worked, target and difference minutes.
 */
package com.jalvinor.espacio.model

data class AttendanceReportRowUi(
    val date: String,
    val workMinutes: Int,
    val targetMinutes: Int,
    val diffMinutes: Int,
)
