/*
 * Immutable view of one space: capacities, blocked slots, assignment, requests, offers.
 */
package com.jalvinor.espacio.model

/**
 * blockReason and myAssignment can be null; both lists may be empty.
 */
data class ParkingSpaceUi(
    val id: String,
    val code: String,
    val description: String?,
    val simpleCapacity: Int,
    val unitCapacity: Int,
    val blockedSlots: Int,
    val blockReason: String?,
    val myAssignment: ParkingAssignmentUi?,
    val confirmedRequests: List<ParkingConfirmedRequestUi>,
    val allHolderOffers: List<ParkingOfferUi>,
    val activeHolderCount: Int,
)
