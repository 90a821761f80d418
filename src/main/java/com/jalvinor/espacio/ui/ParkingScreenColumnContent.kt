/*
 * Builds the parking screen's column. It puts any error text first, then four cards:
 * notifications, a summary for the selected date, the user's reservations and the list of spaces.
 * The summary counts are computed here from parkingState and selectedDateState on every
 * composition that is not skipped. The booking and offer form states are handed down unchanged, so
 * the child content objects and the submit functions share the same state instances.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ParkingBundleUi
import com.jalvinor.espacio.ui.theme.Red400

import kotlinx.coroutines.CoroutineScope

/**
 * Holds every screen state as a field and implements the column body as a function of ColumnScope,
 * composer and change flags. Each card's content object is built from these same fields.
 */
@Suppress("LongParameterList", "LongMethod")
internal class ParkingScreenColumnContent(
    private val errorState: MutableState<String?>,
    private val parkingState: MutableState<ParkingBundleUi?>,
    private val selectedDateState: MutableState<String>,
    private val scope: CoroutineScope,
    private val api: PortalApi,
    private val bookingSpaceIdState: MutableState<String?>,
    private val bookingCarSizeState: MutableState<String>,
    private val bookingNotesState: MutableState<String>,
    private val offeringAssignmentIdState: MutableState<String?>,
    private val offerNotesState: MutableState<String>,
) : Function3<ColumnScope, Composer?, Int, Unit> {

    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer?,
        changed: Int,
    ) {
        // When the flags match and the composer reports skipping, the whole body is skipped,
        // including the capacity counts below.
        if ((changed and 0x11) == 16 && composer!!.skipping) {
            composer.skipToGroupEnd(); return
        }
        // The trace start is paired with the conditional traceEventEnd at the end of invoke; both
        // run only while tracing is active.
        if (isTraceInProgress()) {
            traceEventStart(
                -1451725214,
                changed,
                -1,
                "com.jalvinor.espacio.ui.ParkingScreen.<anonymous> (EspacioApp.kt:1660)",
            )
        }

        // A null error shows nothing; any message sits above all the cards. Text is @Composable,
        // so it runs through the explicit composer like the cards below.
        errorState.value?.let { message ->
            runComposable(composer, 0x0e44) { Text(message, color = Red400) }
        }

        // A missing bundle yields an empty list, so every count below is zero and the cards still
        // render.
        val spaces = parkingState.value?.spaces.orEmpty()

        val selectedDate = selectedDateState.value
        // Counts entries in the list, not parking slots.
        val totalSpaces = spaces.size
        // Spaces with active holders only count the slots offered for the date;
        // the rest count their configured capacity (at least one).
        val totalCapacity = spaces.fold(0) { acc, space ->
            acc + if (space.activeHolderCount > 0) {
                // Example: a space with 2 active holders and 3 holder offers on the selected date
                // adds 3, whatever its configured capacity.
                space.allHolderOffers.count { it.date == selectedDate }
            } else if (space.unitCapacity > 0) {
                space.unitCapacity
            } else {
                // Example: with unitCapacity 0 and simpleCapacity 0 the space still adds 1.
                space.simpleCapacity.takeIf { it > 0 } ?: 1
            }
        }
        // blockedSlots is summed as stored on each space; no filter on the selected date is
        // applied here.
        val blocked = spaces.fold(0) { acc, space -> acc + space.blockedSlots }
        // Confirmed requests on holder spaces, otherwise the capacity already taken by guests.
        val reservations = spaces.fold(0) { acc, space ->
            acc + if (space.activeHolderCount > 0) {
                // Only confirmed requests dated on the selected date count for holder spaces.
                space.confirmedRequests.count { it.date == selectedDate }
            } else {
                // Example: capacity 4 and a parkingGuestCapacity result of 1.5 give (4 −
                // 1.5).toInt() = 2. The Double is truncated, and a negative difference becomes 0.
                val guestCapacity = parkingGuestCapacity(space, selectedDate)
                val capacity =
                    if (space.unitCapacity > 0) {
                        // Uses the same capacity fallback as totalCapacity, so both sums agree on
                        // what a space holds.
                        space.unitCapacity.toDouble()
                    } else {
                        (space.simpleCapacity.takeIf { it > 0 } ?: 1).toDouble()
                    }
                (capacity - guestCapacity).toInt().coerceAtLeast(0)
            }
        }
        // Example: capacity 5, blocked 1 and reservations 6 give 0 rather than −2.
        val freeSpaces = (totalCapacity - blocked - reservations).coerceAtLeast(0)

        // Cards appear top to bottom in call order.
        PortalCard(
            title = "Notificaciones",
            content =
                rememberComposableLambda(
                    167462749,
                    true,
                    ParkingScreenNotificationsContent(parkingState),
                    composer,
                    54,
                ),
            composer = composer,
            changed = 390,
            mask0 = 2,
        )

        // The summary receives the computed counts as plain values, plus the date state itself.
        PortalCard(
            title = "Parking",
            subtitle = "Estado general para la fecha seleccionada",
            content =
                rememberComposableLambda(
                    1687155796,
                    true,
                    ParkingScreenSummaryContent(
                        totalCapacity,
                        blocked,
                        selectedDateState,
                        totalSpaces,
                        reservations,
                        freeSpaces,
                    ),
                    composer,
                    54,
                ),
            composer = composer,
            changed = 438,
            mask0 = 0,
        )

        // This card is passed errorState, the same state shown as the message above all cards.
        PortalCard(
            title = "Mis reservas",
            content =
                rememberComposableLambda(
                    -1642248683,
                    true,
                    ParkingScreenReservationsContent(
                        parkingState,
                        selectedDateState,
                        scope,
                        api,
                        errorState,
                    ),
                    composer,
                    54,
                ),
            composer = composer,
            changed = 390,
            mask0 = 2,
        )

        // This card receives the spaces list already read above, along with every booking and
        // offer form state. These match the parameters that submitParkingBooking and
        // submitParkingOffer read and reset.
        PortalCard(
            title = "Plazas",
            subtitle = "Disponibilidad y cesiones",
            content =
                rememberComposableLambda(
                    -676685866,
                    true,
                    ParkingScreenSpacesContent(
                        spaces,
                        selectedDateState,
                        bookingSpaceIdState,
                        bookingCarSizeState,
                        bookingNotesState,
                        offeringAssignmentIdState,
                        offerNotesState,
                        scope,
                        api,
                        parkingState,
                        errorState,
                    ),
                    composer,
                    54,
                ),
            composer = composer,
            changed = 438,
            mask0 = 0,
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
