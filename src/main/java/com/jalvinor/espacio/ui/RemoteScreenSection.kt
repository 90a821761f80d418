/*
 * Draws the controls of the remote-work month view: a month switcher, an employee search box, an
 * optional employee picker, day-count badges and a hint line. All values come from MutableState
 * holders that the caller supplies. This section writes only the month text, the query and the
 * selected employee id, and it only reads the employee list and the month summary. Content extends
 * ColumnScope, so it must run inside a Column.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.model.ChatEmployeeUi
import com.jalvinor.espacio.model.RemoteMonthUi
import com.jalvinor.espacio.ui.theme.Amber400
import com.jalvinor.espacio.ui.theme.Blue300
import com.jalvinor.espacio.ui.theme.Mint400
import com.jalvinor.espacio.ui.theme.Slate400

internal class RemoteScreenSection(
    private val selectedMonthText: MutableState<String>,
    private val remoteEmployeeQuery: MutableState<String>,
    private val remoteEmployees: MutableState<List<ChatEmployeeUi>>,
    private val selectedRemoteEmployeeId: MutableState<String?>,
    private val state: MutableState<RemoteMonthUi?>,
) {
    @Composable
    fun ColumnScope.Content() {
        MonthSwitcher(selectedMonthText.value) { selectedMonthText.value = it }
        OutlinedTextField(
            value = remoteEmployeeQuery.value,
            onValueChange = { remoteEmployeeQuery.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar empleado") },
        )
        // The picker is shown only while the employee list has entries.
        if (remoteEmployees.value.isNotEmpty()) {
            // The label falls back to "Mi planificación" when the id is null or is not in the
            // current list, for example after a new search drops the selected employee.
            val currentLabel = remoteEmployees.value.firstOrNull { it.id == selectedRemoteEmployeeId.value }?.displayName ?: "Mi planificación"
            val options = listOf("" to "Mi planificación") + remoteEmployees.value.map { it.id to it.displayName }
            // A blank id selects the user's own planning
            SimpleDropdownField("Empleado", currentLabel, options) { selected ->
                selectedRemoteEmployeeId.value = selected.ifBlank { null }
            }
        }
        // No badges appear until state holds a month summary.
        state.value?.let { monthState ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Badge("${monthState.officeDays} oficina", Blue300)
                Badge("${monthState.remoteDays} remoto", Mint400)
                Badge("${monthState.unfilledDays} sin registrar", Amber400)
            }
        }
        // The hint depends only on whether an id is selected: null means the user's own planning,
        // and any id means the read-only view of another employee.
        Text(
            if (selectedRemoteEmployeeId.value == null) "Pulsa un día laborable para alternar modo de trabajo." else "Vista en solo lectura para otros empleados.",
            color = Slate400,
            fontSize = 12.sp,
        )
    }
}
