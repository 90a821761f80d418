/*
 * Keeps the parking screen's state: the bundle, the date, the booking and offer forms and the
 * error. It loads the bundle once for each api and tells the server which notifications are
 * unread. All of this state goes to ParkingScreenColumnContent, which is invoked directly as a
 * Function3 with the current composer.
 */
package com.jalvinor.espacio.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ParkingBundleUi
import java.time.LocalDate

/**
 * Holds the parking screen's states and runs its lowered column content. Unread notifications are
 * shown marked once and marked read on the server as they are shown.
 */
@Composable
internal fun ParkingScreen(api: PortalApi) {
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val parking = remember { mutableStateOf<ParkingBundleUi?>(null) }
    // The date is held as LocalDate's ISO string, and the content classes compare request dates to
    // it as plain strings.
    val selectedDate = remember { mutableStateOf(LocalDate.now().toString()) }
    val bookingSpaceId = remember { mutableStateOf<String?>(null) }
    val bookingCarSize = remember { mutableStateOf(parkingSizeKeyToLabel("MEDIUM")) }
    val bookingNotes = remember { mutableStateOf("") }
    val offeringAssignmentId = remember { mutableStateOf<String?>(null) }
    val offerNotes = remember { mutableStateOf("") }
    // Keyed on api, so only a new api instance reloads. reloadParkingScreen launches in scope, so
    // the effect itself returns at once.
    LaunchedEffect(api) { reloadParkingScreen(scope, api, parking, error) }
    // Rebuilt on each recomposition. The effect below compares keys by equality, so an equal list
    // does not fire it again.
    val unread = parking.value?.notifications.orEmpty().filterNot { it.isRead }.map { it.id }
    LaunchedEffect(unread) {
        // Marking read does not change the local bundle, so the ids stay unread here until the
        // next reload. A failure is not retried until the unread list changes.
        if (unread.isNotEmpty()) runCatching { api.markParkingNotificationsRead(unread) }.onFailure { error.value = it.message }
    }
    ScreenColumn {
        // Called by hand with changed 0, so it gets no skip information from the caller.
        ParkingScreenColumnContent(
            error, parking, selectedDate, scope, api, bookingSpaceId, bookingCarSize, bookingNotes, offeringAssignmentId, offerNotes,
        ).invoke(this, currentComposer, 0)
    }
}
