/*
 * Five permission flags that all default to false, so a no-argument instance grants nothing.
 */
package com.jalvinor.espacio.model

data class EmployeeCapabilities(
    val isAdminOrHr: Boolean = false,
    val isManager: Boolean = false,
    val canAccessReports: Boolean = false,
    val canAccessParking: Boolean = false,
    val canAccessImputations: Boolean = false,
)
