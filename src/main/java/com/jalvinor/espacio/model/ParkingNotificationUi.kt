/*
 * Immutable notification value; data class equality compares every field, including isRead.
 */
package com.jalvinor.espacio.model

data class ParkingNotificationUi(
    val id: String,
    val type: String,
    val message: String,
    val isRead: Boolean,
    val createdAt: String,
)
