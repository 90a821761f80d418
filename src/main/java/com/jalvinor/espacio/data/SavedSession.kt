package com.jalvinor.espacio.data

/**
 * Holds a saved baseUrl and token, each defaulting to an empty string.
 */
data class SavedSession(
    val baseUrl: String = "",
    val token: String = "",
)
