/*
 * Holds a named day balance; granted and available days may be null.
 */
package com.jalvinor.espacio.model

data class BalanceReportUi(
    val name: String,
    val grantedDays: Double?,
    val usedDays: Double,
    val pendingDays: Double,
    val availableDays: Double?,
)
