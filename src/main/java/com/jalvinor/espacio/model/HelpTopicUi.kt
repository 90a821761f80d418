/*
 * Describes one help topic by id, label and category, with a summary and a list of bullet lines.
 */
package com.jalvinor.espacio.model

data class HelpTopicUi(
    val id: String,
    val label: String,
    val category: String,
    val summary: String,
    val bullets: List<String>,
)
