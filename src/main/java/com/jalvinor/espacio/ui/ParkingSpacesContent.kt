/*
 * Draws one block per parking space for the selected date, with a header, count badges, a capacity
 * line, any block reason and action buttons. None of the booking or offering buttons calls the
 * network itself. They write into caller-owned MutableState holders (target id, car size label,
 * notes), so whatever reads those holders can react. Only the per-offer buttons act directly: they
 * launch submitParkingOffer in the given scope and hand it the parkingBundle and error holders to
 * update.
 */
package com.jalvinor.espacio.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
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

@Composable
fun ColumnScope.ParkingSpacesTabContent(
    spaces: List<ParkingSpaceUi>,
    selectedDate: String,
    bookingSpaceId: MutableState<String?>,
    bookingCarSize: MutableState<String>,
    bookingNotes: MutableState<String>,
    offeringAssignmentId: MutableState<String?>,
    offerNotes: MutableState<String>,
    scope: CoroutineScope,
    api: PortalApi,
    parkingBundle: MutableState<ParkingBundleUi?>,
    error: MutableState<String?>,
) {
    // Each space's date-filtered values are recomputed on every recomposition. Every filter
    // compares date strings by exact equality with selectedDate, so both must use the same format.
    spaces.forEach { space ->
        val offersForDate = space.allHolderOffers.filter { it.date == selectedDate }
        // Counts only confirmed requests on the selected date, not pending ones and not requests
        // on other days.
        val reservedCount = space.confirmedRequests.count { it.date == selectedDate }
        val guestCapacity = parkingGuestCapacity(space, selectedDate)
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text("Plaza ${space.code}", color = Slate300, fontWeight = FontWeight.SemiBold)
            space.description?.let { Text(it, color = Slate400, fontSize = 12.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                Badge("${space.activeHolderCount} titulares", Blue300)
                Badge("$reservedCount ocupadas", Amber400)
                Badge(parkingRemainingLabel(space, selectedDate), Mint400)
                // The blocked badge appears only when blockedSlots is positive, so zero or
                // negative values show nothing.
                if (space.blockedSlots > 0) Badge("${space.blockedSlots} bloqueadas", Red400)
            }
            Text(
                "Capacidad ${space.simpleCapacity} simple / ${space.unitCapacity} unitaria",
                color = Slate400,
                fontSize = 12.sp,
            )
            space.blockReason?.let { Text(it, color = Amber400, fontSize = 12.sp) }
            if (offersForDate.isNotEmpty()) {
                // For example, 2 matching offers produce the badge "2 cesión(es) para" followed by
                // the date.
                Badge("${offersForDate.size} cesión(es) para $selectedDate", Mint400)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Prefills the car size from the user's own assignment on this space. With no
                // assignment it falls back to the "MEDIUM" key. Either way the key is turned into
                // a label, and notes are cleared so text from an earlier booking does not carry
                // over.
                Button(onClick = {
                    bookingSpaceId.value = space.id
                    bookingCarSize.value = parkingSizeKeyToLabel(
                        space.myAssignment?.carSize ?: "MEDIUM"
                    )
                    bookingNotes.value = ""
                }) { Text("Reservar") }
                // The Ceder button exists only when the user holds an assignment on this space.
                space.myAssignment?.let { assignment ->
                    OutlinedButton(onClick = {
                        offeringAssignmentId.value = assignment.id
                        offerNotes.value = ""
                    }) { Text("Ceder") }
                }
            }
            if (offersForDate.isNotEmpty()) {
                Text("Cesiones visibles para $selectedDate", color = Slate400, fontSize = 12.sp)
                // The list shows at most the first 6 offers while the badge above shows the full
                // count. For example, 9 offers give a badge of 9 but only 6 lines. A car size
                // label is appended only when holderCarSize is non-null.
                offersForDate.take(6).forEach { offer ->
                    Text(
                        "• ${offer.date}${offer.holderCarSize?.let { " · ${parkingSizeKeyToLabel(it)}" } ?: ""}",
                        color = Slate400,
                        fontSize = 12.sp
                    )
                }
            }
            // Adds one button per offer on the user's own assignment for the selected date. The
            // same scope is used to launch the call and is also passed into submitParkingOffer.
            space.myAssignment?.offers?.filter { it.date == selectedDate }?.forEach { offer ->
                TextButton(onClick = {
                    scope.launch { submitParkingOffer(api, offer, scope, parkingBundle, error) }
                }) {
                    Text(parkingOfferButtonLabel(offer))
                }
            }
            HorizontalDivider(color = SurfaceAlt)
        }
    }
    // An empty list draws nothing in the loop above, so this placeholder is the only output.
    if (spaces.isEmpty()) {
        Text("Sin datos.", color = Slate400)
    }
}
