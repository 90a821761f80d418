/*
 * Per-employee record with a nullable department, office, remote and absent day counts, and an
 * integer depth.
 */
package com.jalvinor.espacio.model

data class RemoteTeamMemberUi(
    val employeeId: String,
    val displayName: String,
    val department: String?,
    val officeDays: Int,
    val remoteDays: Int,
    val absentDays: Int,
    val depth: Int,
)
