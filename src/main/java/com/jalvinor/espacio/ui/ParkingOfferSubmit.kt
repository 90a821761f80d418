package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState

import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ParkingBundleUi
import com.jalvinor.espacio.model.ParkingOfferUi

import kotlinx.coroutines.CoroutineScope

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
        // The offer is tied to an assignment id, not a space id.
        api.createParkingOffer(
            targetAssignmentId,
            selectedDateState.parkingScreenSelectedDate,
            offerNotesState.parkingScreenOfferNotes,
        )
    }.onSuccess {
        // On failure nothing is reset, so the open offer form and its notes stay for a retry; only
        // the error text changes.
        offeringAssignmentIdState.setParkingScreenOfferingAssignmentId(null)
        offerNotesState.setParkingScreenOfferNotes("")
        reloadParkingScreen(scope, api, parkingState, errorState)
    }.onFailure { errorState.setParkingScreenError(it.message) }
}

/** The same action on an offer that already exists: revokes it, then reloads. */
internal suspend fun submitParkingOffer(
    api: PortalApi,
    offer: ParkingOfferUi,
    scope: CoroutineScope,
    parkingState: MutableState<ParkingBundleUi?>,
    errorState: MutableState<String?>,
) {
    runCatching { api.revokeParkingOffer(offer.id) }
        .onSuccess { reloadParkingScreen(scope, api, parkingState, errorState) }
        .onFailure { errorState.setParkingScreenError(it.message) }
}
