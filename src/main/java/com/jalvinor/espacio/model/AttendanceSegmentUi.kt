/*
 * Holds one attendance segment's id, type, start and end text, and duration in minutes.
 */
package com.jalvinor.espacio.model

data class AttendanceSegmentUi(
    val id: String,
    val segmentType: String,
    val startAt: String,
    val endAt: String,
    val durationMinutes: Int,
)
