package com.jalvinor.espacio.model

/**
 * Una línea de saldo por tipo de ausencia.
 */
data class LeaveBalanceUi(
    val absenceTypeId: String,
    val name: String,
    val code: String,
    val grantedDays: Double?,
    val usedDays: Double,
    val pendingDays: Double,
    val availableDays: Double?,
)
