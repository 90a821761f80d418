package com.jalvinor.espacio.model

/**
 * Solicitud de permiso o vacaciones.
 */
data class LeaveRequestUi(
    val id: String,
    val status: String,
    val startDate: String,
    val endDate: String,
    val startTime: String? = null,
    val endTime: String? = null,
    val reason: String? = null,
    val reviewerNotes: String? = null,
    val absenceTypeName: String? = null,
    val absenceTypeCode: String? = null,
    val employeeName: String? = null,
)
