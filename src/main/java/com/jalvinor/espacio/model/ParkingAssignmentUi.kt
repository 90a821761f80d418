/*
 * Pairs one assignment id and carSize with its ParkingOfferUi offers, a list that may be empty.
 */
package com.jalvinor.espacio.model

data class ParkingAssignmentUi(
    val id: String,
    val carSize: String,
    val offers: List<ParkingOfferUi>,
)
