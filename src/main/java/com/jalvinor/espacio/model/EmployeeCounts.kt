/*
 * Counts of direct reports and project assignments, both zero by default.
 */
package com.jalvinor.espacio.model

data class EmployeeCounts(
    val directReports: Int = 0,
    val projectAssignments: Int = 0,
)
