/*
 * Two overloads of one action on parking offers, each a single API call wrapped in runCatching.
 * One creates an offer for an assignment on the selected date. The other revokes an existing
 * offer. On success each reloads the parking screen through the shared scope. On failure each
 * writes the exception message to errorState and leaves parkingState unchanged.
 */
package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState

import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ParkingBundleUi
import com.jalvinor.espacio.model.ParkingOfferUi

import kotlinx.coroutines.CoroutineScope

/**
 * Creates the offer from the current date and notes; only success clears the offering target and
 * notes, so a failed offer keeps what the user typed.
 */
internal suspend fun submitParkingOffer(
    api: PortalApi,
    targetAssignmentId: String,
    selectedDateState: MutableState<String>,
    offerNotesState: MutableState<String>,
    offeringAssignmentIdState: MutableState<String?>,
    scope: CoroutineScope,
    parkingState: MutableState<ParkingBundleUi?>,
    errorState: MutableState<String?>,
) {
    runCatching {
        api.createParkingOffer(
            targetAssignmentId,
            selectedDateState.value,
            offerNotesState.value,
        )
    }.onSuccess {
        offeringAssignmentIdState.value = null
        offerNotesState.value = ""
        reloadParkingScreen(scope, api, parkingState, errorState)
    }.onFailure { errorState.value = it.message }
}

/** The same action on an offer that already exists: revokes it, then reloads. */
internal suspend fun submitParkingOffer(
    api: PortalApi,
    offer: ParkingOfferUi,
    scope: CoroutineScope,
    parkingState: MutableState<ParkingBundleUi?>,
    errorState: MutableState<String?>,
) {
    // This overload takes no form state, so it has nothing to clear. A throwable without a message
    // sets errorState to null, which the column content renders as no error.
    runCatching { api.revokeParkingOffer(offer.id) }
        .onSuccess { reloadParkingScreen(scope, api, parkingState, errorState) }
        .onFailure { errorState.value = it.message }
}
