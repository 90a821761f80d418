package com.jalvinor.espacio.model

/**
 * Horario de hoy.
 */
data class HorarioHoyUi(
    val inicioManana: String?,
    val finManana: String?,
    val inicioTarde: String?,
    val finTarde: String?,
    val nombreCentro: String?,
)
