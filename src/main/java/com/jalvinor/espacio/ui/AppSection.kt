/*
 * Lists the app's sections, each pairing a Spanish display title with a Material icon. Entries are
 * declared in a fixed order, and values() and ordinal follow that same order. Code that iterates
 * the sections or stores their ordinals therefore depends on where each entry sits.
 */
package com.jalvinor.espacio.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material.icons.outlined.Article
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material.icons.outlined.InsertChartOutlined
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material.icons.outlined.WorkOutline
import androidx.compose.ui.graphics.vector.ImageVector

enum class AppSection(val title: String, val icon: ImageVector) {
    HOME("Fichajes", Icons.Outlined.AccessTime),
    LEAVE("Ausencias", Icons.Outlined.CalendarMonth),
    REMOTE("Teletrabajo", Icons.Outlined.WorkOutline),
    DOCUMENTS("Documentos", Icons.Outlined.Article),
    IMPUTATIONS("Imputaciones", Icons.Outlined.TaskAlt),
    REPORTS("Informes", Icons.Outlined.InsertChartOutlined),
    PARKING("Parking", Icons.Outlined.DirectionsCar),
    /**
     * This is the auto-mirrored icon variant, which flips horizontally in right-to-left layouts.
     */
    CHAT("Mensajes", Icons.AutoMirrored.Outlined.Chat),
    /**
     * Uses the same icon as REPORTS, so only the title tells these two sections apart.
     */
    OBJECTIVES("Objetivos", Icons.Outlined.InsertChartOutlined),
    SCHEDULE("Mi horario", Icons.Outlined.CheckCircle),
    PROFILE("Mi perfil", Icons.Outlined.PersonOutline),
    HELP("Ayuda", Icons.Outlined.HelpOutline),
}
