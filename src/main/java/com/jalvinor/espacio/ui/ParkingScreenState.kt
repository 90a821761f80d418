package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ParkingBundleUi
import com.jalvinor.espacio.model.ParkingOfferUi
import com.jalvinor.espacio.model.ParkingSpaceUi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Loads the parking bundle in scope; a failure keeps the last bundle and shows the error. */
internal fun reloadParkingScreen(
    scope: CoroutineScope,
    api: PortalApi,
    parkingState: MutableState<ParkingBundleUi?>,
    errorState: MutableState<String?>,
) {
    scope.launch {
        runCatching { api.getParking() }
            .onSuccess {
                parkingState.value = it
                errorState.value = null
            }
            .onFailure { errorState.value = it.message ?: "No se pudo cargar el parking." }
    }
}

private val parkingSizes = listOf("SMALL" to "Pequeño", "MEDIUM" to "Mediano", "LARGE" to "Grande")

internal val parkingSizeLabels = parkingSizes.map { it.second }

internal fun parkingSizeKeyToLabel(key: String): String = parkingSizes.firstOrNull { it.first == key }?.second ?: key

internal fun String.parkingSizeLabelToApi(): String = parkingSizes.firstOrNull { it.second == this }?.first ?: this

/**
 * Capacity left to guests on a date. A space with holders offers only what they ceded for that
 * date, less what is booked. Any other space has its unit capacity, where a small car takes half a
 * unit, a medium one a unit and a large one a unit and a half, or else its simple capacity (at
 * least one) counted in cars; what is booked for the date is taken off.
 */
internal fun parkingGuestCapacity(space: ParkingSpaceUi, date: String): Double {
    val booked = space.confirmedRequests.filter { it.date == date }
    if (space.activeHolderCount > 0) {
        return (space.allHolderOffers.count { it.date == date } - booked.size).toDouble()
    }
    if (space.unitCapacity <= 0) return (space.simpleCapacity.takeIf { it > 0 } ?: 1) - booked.size.toDouble()
    return space.unitCapacity - booked.sumOf {
        when (it.carSize) {
            "SMALL" -> 0.5
            "LARGE" -> 1.5
            else -> 1.0
        }
    }
}

/** What is still free on a date, blocked slots taken off where capacity is the space's own. */
internal fun parkingRemainingLabel(space: ParkingSpaceUi, date: String): String {
    val free = (parkingGuestCapacity(space, date) - if (space.activeHolderCount > 0) 0 else space.blockedSlots).coerceAtLeast(0.0)
    return (if (free % 1.0 == 0.0) free.toInt().toString() else free.toString().replace('.', ',')) + " libres"
}

internal fun parkingOfferButtonLabel(offer: ParkingOfferUi): String = "Revocar cesión del ${offer.date}"
