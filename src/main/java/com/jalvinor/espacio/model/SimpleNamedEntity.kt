/*
 * Both fields are nullable and default to null, so SimpleNamedEntity() with no arguments is valid.
 */
package com.jalvinor.espacio.model

data class SimpleNamedEntity(
    val id: String? = null,
    val name: String? = null,
)
