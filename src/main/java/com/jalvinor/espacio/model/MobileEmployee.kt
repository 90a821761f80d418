/*
 * Holds one employee's profile for the mobile app: identity, role and auth provider, permission
 * flags, optional HR and office links, and nested counts and capabilities.
 */
package com.jalvinor.espacio.model

/**
 * The Boolean flags, counts and capabilities have no null type and no default, so every
 * constructor call must supply them.
 */
data class MobileEmployee(
    val id: String,
    val displayName: String,
    val email: String,
    val appRole: String,
    val authProvider: String,
    val employeeStatus: String?,
    val trackRemoteWork: Boolean,
    val requiresLocation: Boolean,
    val canManageProjects: Boolean,
    val canAccessFieldForce: Boolean,
    val isPromoterFFIO: Boolean,
    val canEditAttendance: Boolean,
    val receivesNotifications: Boolean,
    val hrEmployeeId: String?,
    val managerId: String?,
    val department: String?,
    val jobTitle: String?,
    val officeSiteId: String?,
    val officeSite: OfficeSite?,
    val departmentRef: SimpleNamedEntity?,
    val legalEntity: SimpleNamedEntity?,
    val counts: EmployeeCounts,
    val capabilities: EmployeeCapabilities,
)
