/*
 * Immutable project value: an id and name, plus a code and parent name that may be null.
 */
package com.jalvinor.espacio.model

data class ProjectUi(
    val id: String,
    val name: String,
    val code: String?,
    val parentName: String?,
)
