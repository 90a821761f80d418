/*
 * Each function returns one fixed Spanish string, so every caller of a label or error shows the
 * same wording.
 */
package com.jalvinor.espacio.ui

// Texts of the new-conversation composer.
internal fun employeeQueryLabel() = "Buscar empleado"
internal fun directStartError() = "No se pudo iniciar la conversación."
internal fun removeParticipantDescription() = "Quitar participante"
internal fun groupNameLabel() = "Nombre del grupo"
internal fun groupCreateError() = "No se pudo crear el grupo."
internal fun createGroupLabel() = "Crear grupo"
