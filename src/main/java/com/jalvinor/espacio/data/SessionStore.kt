package com.jalvinor.espacio.data

import android.content.Context

/**
 * Keeps the signed-in server address and session token in the app's SharedPreferences, so the
 * next start can restore the session.
 */
class SessionStore(context: Context) {
    private val preferences = context.getSharedPreferences("espacio_session", Context.MODE_PRIVATE)

    /** The saved session, or null when none was saved or it was cleared. */
    val saved: SavedSession?
        get() {
            val baseUrl = preferences.getString("baseUrl", null)
            val token = preferences.getString("token", null)
            return if (baseUrl.isNullOrBlank() || token.isNullOrBlank()) null else SavedSession(baseUrl, token)
        }

    fun save(baseUrl: String, token: String) {
        preferences.edit().putString("baseUrl", baseUrl).putString("token", token).apply()
    }

    fun clear() {
        preferences.edit().clear().apply()
    }
}
