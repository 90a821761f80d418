package com.jalvinor.espacio.model

/**
 * Una entrada de imputación de horas en un proyecto.
 */
data class ImputationEntryUi(
    val id: String,
    val projectId: String,
    val projectName: String,
    val projectCode: String?,
    val workDate: String,
    val minutes: Int,
    val notes: String?,
)
