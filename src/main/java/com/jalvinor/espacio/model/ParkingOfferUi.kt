/*
 * Immutable offer value; holderCarSize defaults to null when not passed.
 */
package com.jalvinor.espacio.model

data class ParkingOfferUi(
    val id: String,
    val date: String,
    val holderCarSize: String? = null,
)
