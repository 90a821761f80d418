/*
 * Books a parking space for the selected date, converting the car-size label with
 * parkingSizeLabelToApi before calling the API. On success it clears the booking target and notes,
 * then reloads the screen; on failure the exception message goes into errorState.
 */
package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState

import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ParkingBundleUi

import kotlinx.coroutines.CoroutineScope

internal suspend fun submitParkingBooking(
    api: PortalApi,
    targetSpaceId: String,
    selectedDateState: MutableState<String>,
    bookingCarSizeState: MutableState<String>,
    bookingNotesState: MutableState<String>,
    bookingSpaceIdState: MutableState<String?>,
    scope: CoroutineScope,
    parkingState: MutableState<ParkingBundleUi?>,
    errorState: MutableState<String?>,
) {
    runCatching {
        api.bookParking(
            targetSpaceId,
            selectedDateState.value,
            bookingCarSizeState.value.parkingSizeLabelToApi(),
            bookingNotesState.value,
        )
    }.onSuccess {
        // Reached only after a successful call, so a failed booking keeps the chosen space and the
        // typed notes; the date and car size are never reset here.
        bookingSpaceIdState.value = null
        bookingNotesState.value = ""
        reloadParkingScreen(scope, api, parkingState, errorState)
    }.onFailure { errorState.value = it.message }
}
