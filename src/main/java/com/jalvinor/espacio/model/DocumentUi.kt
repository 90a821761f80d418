/*
 * Describes one document by id, title, two type strings and date text, with an optional original
 * file name.
 */
package com.jalvinor.espacio.model

data class DocumentUi(
    val id: String,
    val title: String,
    val documentType: String,
    val documentDate: String,
    val originalFileName: String?,
    val type: String,
)
