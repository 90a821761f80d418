package com.jalvinor.espacio.model

/** Agrupa spaces, requests y notifications. */
data class ParkingBundleUi(
    val spaces: List<ParkingSpaceUi>,
    val requests: List<ParkingRequestUi>,
    val notifications: List<ParkingNotificationUi>,
)
