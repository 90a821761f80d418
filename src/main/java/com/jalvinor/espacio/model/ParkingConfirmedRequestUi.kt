/*
 * Immutable data class for one confirmed request: employee, date and car size.
 */
package com.jalvinor.espacio.model

data class ParkingConfirmedRequestUi(
    val id: String,
    val employeeId: String,
    val date: String,
    val carSize: String,
)
