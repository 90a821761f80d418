/*
 * Groups documents into three separate lists: personal, entity and department.
 */
package com.jalvinor.espacio.model

data class DocumentsBundleUi(
    val personal: List<DocumentUi>,
    val entity: List<DocumentUi>,
    val department: List<DocumentUi>,
)
