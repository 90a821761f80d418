/*
 * Shows today's attendance and the week's totals, and lets the employee clock in or out. One load
 * step fetches today, then the week, into remembered states, first when the screen opens and again
 * after every successful clock. The clock button picks check-in or check-out from whether today
 * has an open entry. When a location is needed it reads Android's last known location, asking for
 * the fine-location permission first if it is missing. Results and errors show as coloured text
 * under today's card.
 */
package com.jalvinor.espacio.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.AttendanceSegmentUi
import com.jalvinor.espacio.model.AttendanceTodayUi
import com.jalvinor.espacio.model.AttendanceWeekUi
import com.jalvinor.espacio.model.MobileEmployee
import com.jalvinor.espacio.ui.theme.Amber400
import com.jalvinor.espacio.ui.theme.Blue300
import com.jalvinor.espacio.ui.theme.Mint400
import com.jalvinor.espacio.ui.theme.Red400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceAlt
import kotlinx.coroutines.launch

/**
 * Indexed by isoWeekday - 1, so Monday (1) gives "Lun" and Sunday (7) gives "Dom"; an index
 * outside the list falls back to "".
 */
private val WEEKDAYS = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")

@Composable
internal fun AttendanceScreen(api: PortalApi, employee: MobileEmployee) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val today = remember { mutableStateOf<AttendanceTodayUi?>(null) }
    val week = remember { mutableStateOf<AttendanceWeekUi?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Today is fetched before the week, so a failure on today skips the week. The error is cleared
    // only when both succeed, and the values already shown stay on failure.
    suspend fun load() {
        runCatching {
            today.value = api.getAttendanceToday()
            week.value = api.getAttendanceWeek()
        }.onSuccess { error.value = null }.onFailure { error.value = it.message ?: "No se pudieron cargar los fichajes." }
    }

    // Checks in when there is no open entry and out when there is one; the server decides whether
    // the location (or its absence) is good enough.
    fun clock(location: Location?) {
        // Decided from the state before the coroutine starts: an open entry means check-out,
        // otherwise check-in.
        val checkOut = today.value?.openEntryStartAt != null
        scope.launch {
            runCatching {
                // Without a location, latitude, longitude and accuracy are all sent as null.
                if (checkOut) api.checkOut(location?.latitude, location?.longitude, location?.accuracy)
                else api.checkIn(location?.latitude, location?.longitude, location?.accuracy)
            }.onSuccess {
                // The reload runs before the message is set, so the new entry is shown. A null
                // returned time reads "--:--", for example "Entrada registrada a las --:--".
                load()
                message.value = (if (checkOut) "Salida" else "Entrada") + " registrada a las ${it ?: "--:--"}"
            }.onFailure {
                // Clearing the message keeps a previous success from showing next to the new
                // error.
                message.value = null
                error.value = it.message ?: "No se pudo fichar."
            }
        }
    }

    // True when either the employee or today's data asks for the location.
    val needsLocation = employee.requiresLocation || today.value?.requiresLocation == true
    // Asked only when the check-in needs the location; a refusal still clocks, without it.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { clock(lastKnownLocation(context)) }
    // Loads once when the screen enters composition.
    LaunchedEffect(Unit) { load() }

    ScreenColumn {
        PortalCard(AppSection.HOME.title, today.value?.date) {
            today.value?.let { t ->
                t.holidayName?.let { Badge("Festivo: $it", Amber400) }
                // Each half of the schedule appears only when its start is set. For example, a
                // morning of 08:00 to 14:00 with no afternoon gives "Horario: 08:00 - 14:00"; with
                // neither half set, only "Horario: " is shown.
                t.horarioHoy?.let { h ->
                    Text(
                        listOfNotNull(h.inicioManana?.let { "$it - ${h.finManana}" }, h.inicioTarde?.let { "$it - ${h.finTarde}" })
                            .joinToString(" · ", prefix = "Horario: "),
                        color = Slate300,
                    )
                    h.nombreCentro?.let { Text(it, color = Slate400, fontSize = 13.sp) }
                }
                Text("Trabajado ${formatMinutes(t.totalWorkMinutes)} de ${formatMinutes(t.targetMinutes)}", color = Slate300, fontWeight = FontWeight.SemiBold)
                // timeOf keeps the HH:mm after the 'T' of the open entry's start.
                t.openEntryStartAt?.let { Badge("Entrada abierta desde ${timeOf(it)}", Mint400) }
                t.segments.forEach { SegmentText(it) }
                if (t.segments.isEmpty()) Text("Sin fichajes hoy.", color = Slate400)
                // If the location is needed but not granted, the permission request's callback
                // clocks instead, with or without a location. If it is not needed, clocking sends
                // no location even when permission is granted. The button is disabled when
                // canEditAttendance is false.
                Button(
                    onClick = {
                        val granted = context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        if (needsLocation && !granted) permission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                        else clock(if (needsLocation) lastKnownLocation(context) else null)
                    },
                    enabled = t.canEditAttendance,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(if (t.openEntryStartAt == null) "Fichar entrada" else "Fichar salida") }
            }
            // The message and the error can show together, because a later successful load clears
            // only the error.
            message.value?.let { Text(it, color = Blue300) }
            error.value?.let { Text(it, color = Red400) }
        }
        // The week card appears only once the week has loaded.
        week.value?.let { w ->
            PortalCard("Semana", "Desde ${w.weekStart}") {
                w.days.forEach { day ->
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // isoWeekday 3 reads WEEKDAYS[2], giving "Mié" before the date.
                        Text("${WEEKDAYS.getOrElse(day.isoWeekday - 1) { "" }} ${day.date}", color = Slate300)
                        // Mint only for days with worked minutes; zero stays grey.
                        Text(formatMinutes(day.workMinutes), color = if (day.workMinutes > 0) Mint400 else Slate400)
                    }
                    day.segments.forEach { SegmentText(it) }
                    HorizontalDivider(color = SurfaceAlt)
                }
            }
        }
    }
}

/**
 * One attendance segment as "HH:mm - HH:mm · duration" in small grey text.
 */
@Composable
private fun SegmentText(segment: AttendanceSegmentUi) {
    Text("${timeOf(segment.startAt)} - ${timeOf(segment.endAt)} · ${formatMinutes(segment.durationMinutes)}", color = Slate400, fontSize = 13.sp)
}

// "2025-03-10T09:05:00" gives "09:05".
private fun timeOf(dateTime: String) = dateTime.substringAfter('T').take(5)

/** The last location Android knows, GPS first; null without the permission. */
private fun lastKnownLocation(context: Context): Location? {
    // Checking first means no location is read without the permission.
    if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) return null
    val manager = context.getSystemService(LocationManager::class.java) ?: return null
    // A SecurityException raised by the lookup is turned into null, so clocking goes ahead without
    // a location.
    return try {
        // GPS is tried first; the network provider is used only when GPS has no cached fix.
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER).firstNotNullOfOrNull { manager.getLastKnownLocation(it) }
    } catch (e: SecurityException) {
        null
    }
}
