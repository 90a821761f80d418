/*
 * Every field is nullable and defaults to null, so OfficeSite() is a valid empty site.
 */
package com.jalvinor.espacio.model

data class OfficeSite(
    val id: String? = null,
    val code: String? = null,
    val name: String? = null,
    val timezone: String? = null,
)
