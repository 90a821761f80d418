/*
 * Label text switches to an in-progress message while microsoftBusy is true, recomposing when that
 * state changes.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun RowScope.LoginOutlinedButtonLabel(microsoftBusy: MutableState<Boolean>) {
    Text(if (microsoftBusy.value) "Abriendo Office 365..." else "Entrar con Office 365")
}
