/*
 * Carries an employee's id and display name, plus an optional job title and email.
 */
package com.jalvinor.espacio.model

data class ChatEmployeeUi(
    val id: String,
    val displayName: String,
    val jobTitle: String?,
    val email: String?,
)
