package com.jalvinor.espacio.ui

/**
 * Pairs a section with whether it is shown. It is internal to the module.
 */
internal data class DrawerItem(
    val section: AppSection,
    val visible: Boolean,
)
