/*
 * Three Function3 bodies draw the parking cards inside the caller's ColumnScope: notifications,
 * the user's bookings, and the spaces with their booking and offer forms. Each one wraps its body
 * in runComposable with its own constant. They share MutableStates owned by ParkingScreen.
 * parkingState supplies the bundle, selectedDateState marks the chosen date, and the form states
 * decide which forms are open. Clicks launch in the shared scope and pass these states to the
 * submit and cancel actions, so those actions read the current values when they run.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ParkingBundleUi
import com.jalvinor.espacio.model.ParkingSpaceUi
import com.jalvinor.espacio.ui.theme.Amber400
import com.jalvinor.espacio.ui.theme.Blue300
import com.jalvinor.espacio.ui.theme.Mint400
import com.jalvinor.espacio.ui.theme.Red400
import com.jalvinor.espacio.ui.theme.Slate300
import com.jalvinor.espacio.ui.theme.Slate400
import com.jalvinor.espacio.ui.theme.SurfaceAlt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// The parking cards' contents, run by ParkingScreenColumnContent's lowered code as Function3 bodies.

/** The user's parking notifications, unread ones marked. */
internal class ParkingScreenNotificationsContent(
    private val parkingState: MutableState<ParkingBundleUi?>,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    /**
     * The changed flags are ignored, and the body reads parkingState directly.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer?, changed: Int) = runComposable(composer, 0x0a71f1) {
        // Falls back to empty while the bundle is still null, so "Sin notificaciones." shows
        // before the first load finishes.
        val notifications = parkingState.value?.notifications.orEmpty()
        notifications.forEach { notification ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Unread notifications get a "Nueva" badge and the brighter Slate300 text; read
                // ones use dimmer Slate400.
                if (!notification.isRead) Badge("Nueva", Amber400)
                Text(notification.message, color = if (notification.isRead) Slate400 else Slate300)
            }
            // The timestamp is shown as the string the bundle gives, with no parsing.
            Text(notification.createdAt, color = Slate400, fontSize = 12.sp)
        }
        // Shown when the list is empty, which includes the state where no bundle has loaded yet.
        if (notifications.isEmpty()) Text("Sin notificaciones.", color = Slate400)
    }
}

/** The user's bookings; a confirmed one can be cancelled. */
internal class ParkingScreenReservationsContent(
    private val parkingState: MutableState<ParkingBundleUi?>,
    private val selectedDateState: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: PortalApi,
    private val errorState: MutableState<String?>,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    override fun invoke(columnScope: ColumnScope, composer: Composer?, changed: Int) = runComposable(composer, 0x0a71f2) {
        // Empty while no bundle has loaded, which shows "No tienes reservas.".
        val requests = parkingState.value?.requests.orEmpty()
        requests.forEach { request ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text("${request.date} · Plaza ${request.parkingSpaceCode}", color = Slate300, fontWeight = FontWeight.SemiBold)
                // The description line appears only when it is non-null.
                request.parkingSpaceDescription?.let { Text(it, color = Slate400, fontSize = 12.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The size key is turned into its label, and an unknown key shows as is.
                    Badge(parkingSizeKeyToLabel(request.carSize), Blue300)
                    // Only the exact status "CONFIRMED" is green; every other status shows red.
                    Badge(request.status, if (request.status == "CONFIRMED") Mint400 else Red400)
                    // A plain string comparison, so it only matches when the request's date has
                    // the same ISO form as selectedDateState.
                    if (request.date == selectedDateState.value) Badge("Fecha elegida", Amber400)
                }
                // Only confirmed bookings can be cancelled.
                if (request.status == "CONFIRMED") {
                    // The action gets the same scope and states so it can update the bundle and
                    // the error after it runs.
                    OutlinedButton(onClick = {
                        scope.launch { CancelParkingRequestAction(api, request, scope, parkingState, errorState)() }
                    }) { Text("Cancelar reserva") }
                }
                // The divider comes after every booking, including the last.
                HorizontalDivider(color = SurfaceAlt)
            }
        }
        if (requests.isEmpty()) Text("No tienes reservas.", color = Slate400)
    }
}

/** The spaces for the selected date, then the booking or offer form that is open. */
internal class ParkingScreenSpacesContent(
    private val spaces: List<ParkingSpaceUi>,
    private val selectedDateState: MutableState<String>,
    private val bookingSpaceIdState: MutableState<String?>,
    private val bookingCarSizeState: MutableState<String>,
    private val bookingNotesState: MutableState<String>,
    private val offeringAssignmentIdState: MutableState<String?>,
    private val offerNotesState: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: PortalApi,
    private val parkingState: MutableState<ParkingBundleUi?>,
    private val errorState: MutableState<String?>,
) : Function3<ColumnScope, Composer?, Int, Unit> {
    /**
     * Reads selectedDateState once, so both form headings and the tab content use the same date in
     * one composition.
     */
    override fun invoke(columnScope: ColumnScope, composer: Composer?, changed: Int) = runComposable(composer, 0x0a71f3) {
        val date = selectedDateState.value
        // Extension call on the given columnScope, so the tab's layout goes into the caller's
        // column.
        columnScope.ParkingSpacesTabContent(
            spaces, date, bookingSpaceIdState, bookingCarSizeState, bookingNotesState,
            offeringAssignmentIdState, offerNotesState, scope, api, parkingState, errorState,
        )
        // The booking form opens only when the id matches a space in this date's list. If the id
        // stays set but the space is missing from the list, for example after the date changes,
        // the form is hidden without clearing the id.
        spaces.firstOrNull { it.id == bookingSpaceIdState.value }?.let { space ->
            Text("Reservar plaza ${space.code} el $date", color = Slate300, fontWeight = FontWeight.SemiBold)
            // Each option uses the label as both its value and its text, so bookingCarSizeState
            // holds a label such as "Mediano", not the API key.
            SimpleDropdownField("Tamaño del coche", bookingCarSizeState.value, parkingSizeLabels.map { it to it }) { bookingCarSizeState.value = it }
            OutlinedTextField(bookingNotesState.value, { bookingNotesState.value = it }, Modifier.fillMaxWidth(), label = { Text("Notas de la reserva") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    scope.launch {
                        // Gets the state objects rather than their values, so it submits whatever
                        // date, size and notes hold when the coroutine runs.
                        submitParkingBooking(api, space.id, selectedDateState, bookingCarSizeState, bookingNotesState, bookingSpaceIdState, scope, parkingState, errorState)
                    }
                }) { Text("Confirmar reserva") }
                // Closing clears only the space id; the size and notes stay for the next booking.
                TextButton(onClick = { bookingSpaceIdState.value = null }) { Text("Cerrar") }
            }
        }
        // Shown whenever an assignment id is set, independent of the booking form, so both forms
        // can be open at once.
        offeringAssignmentIdState.value?.let { assignmentId ->
            Text("Ceder tu plaza el $date", color = Slate300, fontWeight = FontWeight.SemiBold)
            OutlinedTextField(offerNotesState.value, { offerNotesState.value = it }, Modifier.fillMaxWidth(), label = { Text("Notas de la cesión") })
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = {
                    scope.launch {
                        // As with booking, it reads the states when it runs and gets
                        // offeringAssignmentIdState so it can close the form.
                        submitParkingOffer(api, assignmentId, selectedDateState, offerNotesState, offeringAssignmentIdState, scope, parkingState, errorState)
                    }
                }) { Text("Confirmar cesión") }
                // Closing keeps the notes typed so far.
                TextButton(onClick = { offeringAssignmentIdState.value = null }) { Text("Cerrar") }
            }
        }
    }
}
