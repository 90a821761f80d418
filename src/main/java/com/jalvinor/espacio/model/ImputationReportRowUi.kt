package com.jalvinor.espacio.model

/**
 * Una línea del informe de imputación.
 */
data class ImputationReportRowUi(
    val workDate: String,
    val projectName: String,
    val minutes: Int,
    val notes: String?,
)
