/*
 * Holds a team member's details, report and leave-day counts, depth and per-day calendar entries.
 */
package com.jalvinor.espacio.model

data class TeamCalendarMemberUi(
    val id: String,
    val displayName: String,
    val jobTitle: String?,
    val officeSiteId: String?,
    val directReportCount: Int,
    val daysWithLeave: Int,
    val depth: Int,
    val days: List<TeamCalendarDayUi>,
)
