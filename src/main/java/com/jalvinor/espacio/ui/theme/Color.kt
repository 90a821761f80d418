/*
 * Declares the app's palette as Compose Color constants in ARGB form with full alpha, which the
 * dark color scheme in the theme file draws on.
 */
package com.jalvinor.espacio.ui.theme

import androidx.compose.ui.graphics.Color

// Paleta: azul profundo (navy) + acento azul vibrante.
val Navy950 = Color(0xFF06162F)
val Navy900 = Color(0xFF0A1430)
val Navy800 = Color(0xFF102347)
val Blue500 = Color(0xFF0071FF)
val Blue300 = Color(0xFF60A5FA)
val Mint400 = Color(0xFF00C49A)
val Amber400 = Color(0xFFFBBF24)
val Red400 = Color(0xFFF87171)
val Slate300 = Color(0xFFCBD5E1)
val Slate400 = Color(0xFF94A3B8)

/**
 * Used in that scheme as surface and surfaceVariant.
 */
val SurfaceCard = Color(0xFF10203E)
val SurfaceAlt = Color(0xFF13284D)
