package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jalvinor.espacio.ui.theme.Red400

/** Runs load each time key changes and lays out what it returns; a failure shows its message in red. */
@Composable
internal fun <T> ColumnScope.LoadedContent(key: Any?, load: suspend () -> T, content: @Composable ColumnScope.(T) -> Unit) {
    val result = remember(key) { mutableStateOf<Result<T>?>(null) }
    LaunchedEffect(key) { result.value = runCatching { load() } }
    result.value?.onSuccess { content(it) }?.onFailure { Text(it.message ?: "No se pudo cargar.", color = Red400) }
}
