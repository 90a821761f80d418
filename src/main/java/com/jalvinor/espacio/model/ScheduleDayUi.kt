/*
 * Immutable value of string fields; only the four inicio and fin fields may be null, and equality
 * compares all seven fields.
 */
package com.jalvinor.espacio.model

data class ScheduleDayUi(
    val fecha: String,
    val nombreCentro: String,
    val inicioManana: String?,
    val finManana: String?,
    val inicioTarde: String?,
    val finTarde: String?,
    val horasTeoricas: String,
)
