package com.jalvinor.espacio.model

/**
 * Mis proyectos y mis imputaciones.
 */
data class ImputationsBundleUi(
    val projects: List<ProjectUi>,
    val entries: List<ImputationEntryUi>,
)
