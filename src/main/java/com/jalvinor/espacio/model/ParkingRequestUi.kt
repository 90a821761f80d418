/*
 * Immutable request value naming its space by code; description may be null.
 */
package com.jalvinor.espacio.model

data class ParkingRequestUi(
    val id: String,
    val date: String,
    val status: String,
    val carSize: String,
    val parkingSpaceCode: String,
    val parkingSpaceDescription: String?,
)
