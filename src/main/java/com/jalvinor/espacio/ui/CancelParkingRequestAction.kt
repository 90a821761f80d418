/*
 * Cancels one parking request through the API, then reloads the parking screen into the shared
 * state holders.
 */
package com.jalvinor.espacio.ui

import androidx.compose.runtime.MutableState
import com.jalvinor.espacio.data.PortalApi
import com.jalvinor.espacio.model.ParkingBundleUi
import com.jalvinor.espacio.model.ParkingRequestUi
import kotlinx.coroutines.CoroutineScope

internal class CancelParkingRequestAction(
    private val api: PortalApi,
    private val request: ParkingRequestUi,
    private val scope: CoroutineScope,
    private val state: MutableState<ParkingBundleUi?>,
    private val error: MutableState<String?>
) {
    suspend operator fun invoke() {
        // runCatching covers only the cancel call: a failure puts its message, which may be null,
        // into error and skips the reload.
        runCatching { api.cancelParkingRequest(request.id) }.onSuccess { reloadParkingScreen(scope, api, state, error) }.onFailure { error.value = it.message }
    }
}
