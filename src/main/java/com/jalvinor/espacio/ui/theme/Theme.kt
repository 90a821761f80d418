package com.jalvinor.espacio.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/**
 * Roles not set here, such as error and outline, keep the darkColorScheme defaults rather than
 * colors from this palette.
 */
private val EspacioColors = darkColorScheme(
    primary = Blue500,
    onPrimary = Slate300,
    secondary = Mint400,
    onSecondary = Navy950,
    tertiary = Amber400,
    onTertiary = Navy950,
    background = Navy900,
    onBackground = Slate300,
    surface = SurfaceCard,
    onSurface = Slate300,
    surfaceVariant = SurfaceAlt,
)

@Composable
fun EspacioTheme(content: @Composable () -> Unit) {
    // Se fuerza siempre el esquema oscuro, sin seguir el tema del sistema
    // ni usar `dynamicColor`.
    MaterialTheme(colorScheme = EspacioColors, content = content)
}
