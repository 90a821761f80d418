/*
 * Shows the chosen month's work schedule, one entry per day with its centre and its morning and
 * afternoon shifts. LoadedContent is keyed on the month string and calls getHorario again when
 * MonthSwitcher changes it.
 */
package com.jalvinor.espacio.ui

import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceAlt
import java.time.YearMonth

@Composable
internal fun ScheduleScreen(api: PortalApi) {
    val month = remember { mutableStateOf(YearMonth.now().toString()) }
    ScreenColumn {
        PortalCard(AppSection.SCHEDULE.title) {
            MonthSwitcher(month.value) { month.value = it }
            // The key and the lambda both use month.value, so each month change fetches that
            // month.
            LoadedContent(month.value, { api.getHorario(month.value) }) { days ->
                days.forEach { day ->
                    Text("${day.fecha} · ${day.nombreCentro}", color = Slate300, fontWeight = FontWeight.SemiBold)
                    // A shift is listed only when its start is set; a missing end leaves nothing
                    // after the dash.
                    val shifts = listOfNotNull(
                        day.inicioManana?.let { "Mañana $it–${day.finManana.orEmpty()}" },
                        day.inicioTarde?.let { "Tarde $it–${day.finTarde.orEmpty()}" },
                    )
                    // Theoretical hours appear only when at least one shift exists; otherwise the
                    // day shows "Sin turno".
                    Text(if (shifts.isEmpty()) "Sin turno" else shifts.joinToString(" · ") + " · ${day.horasTeoricas} h teóricas", color = Slate400, fontSize = 13.sp)
                    HorizontalDivider(color = SurfaceAlt)
                }
            }
        }
    }
}
