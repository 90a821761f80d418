/*
 * Holds one leave type's identifiers, name, hour-counting flag, certificate requirement and
 * optional minimum days.
 */
package com.jalvinor.espacio.model

data class LeaveTypeUi(
    val id: String,
    val code: String,
    val name: String,
    val countByHours: Boolean,
    val requiresCertificate: Boolean,
    val minDays: Int?
)
