package com.jalvinor.espacio.model

/**
 * Solicitud de permiso o vacaciones.
 */
data class LeaveRequestUi(
    val id: String,
    val status: String,
    val startDate: String,
    val endDate: String,
    val startTime: String?,
    val endTime: String?,
    val reason: String?,
    val reviewerNotes: String?,
    val absenceTypeName: String?,
    val absenceTypeCode: String?,
)
