package com.jalvinor.espacio.ui

/**
 * Pairs a section with whether it is shown. It is private to this file.
 */
private data class DrawerItem(
    val section: AppSection,
    val visible: Boolean,
)
