/*
 * Holds mes with its mesLabel and two integer totals, totalObj and totalVentas.
 */
package com.jalvinor.espacio.model

data class ObjectiveMonthUi(
    val mes: String,
    val mesLabel: String,
    val totalObj: Int,
    val totalVentas: Int,
)
