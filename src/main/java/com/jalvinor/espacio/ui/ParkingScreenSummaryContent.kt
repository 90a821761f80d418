/*
 * Draws the date picker and slot counts of the parking screen inside a column, as a function
 * object shaped like a composable lambda with a ColumnScope receiver.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.ui.theme.Amber400
import com.jalvinor.espacio.ui.theme.Blue300
import com.jalvinor.espacio.ui.theme.Mint400
import com.jalvinor.espacio.ui.theme.Slate400

internal class ParkingScreenSummaryContent(
    private val totalSlots: Int,
    private val blockedSlots: Int,
    private val selectedDate: MutableState<String>,
    private val totalSpaces: Int,
    private val occupiedSlots: Int,
    private val freeSlots: Int
) : Function3<ColumnScope, Composer?, Int, Unit> {
    /**
     * The composer and a fixed key go to runComposable with a lambda that calls Content on the
     * given scope; the changed flags are not passed on.
     */
    override fun invoke(scope: ColumnScope, composer: Composer?, changed: Int) =
        runComposable(composer, 0x5a11a2) { scope.Content() }

    @Composable
    fun ColumnScope.Content() {
        // The chips and the date field read and write the same selectedDate, so a change from
        // either one shows in both.
        DateShortcutChips(selectedDate.value) { selectedDate.value = it }
        DateField("Fecha", selectedDate.value, { selectedDate.value = it }, Modifier.fillMaxWidth())
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // Each badge shows its constructor count as passed in, with no arithmetic between the
            // counts.
            Badge("$totalSpaces plazas", Blue300)
            Badge("$occupiedSlots ocupadas", Amber400)
            Badge("$freeSlots disponibles", Mint400)
        }
        // totalSlots and blockedSlots are fields apart from totalSpaces and appear only in this
        // small grey line.
        Text("Capacidad total $totalSlots · bloqueadas $blockedSlots", color = Slate400, fontSize = 12.sp)
    }
}
