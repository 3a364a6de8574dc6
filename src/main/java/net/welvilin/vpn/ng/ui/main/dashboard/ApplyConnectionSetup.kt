/*
 * Applies a snapshot config through the view model and, only if that succeeds, waits for the
 * connection route. When both steps succeed, it dismisses the pending change, pops back to the
 * Dashboard destination and asks the activity to connect the VPN. Otherwise, the last error
 * message goes into the error state.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.ui_model.UiModelAppView

suspend fun applyConnectionSetup(
    viewModel: UiModelAppView,
    config: SerializableSnapshotConfig,
    navController: NavHostController,
    activity: MainActivity?,
    settingsSaved: MutableState<Boolean>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    try {
        var success = false
        var message: String? = null
        val (isSuccessful, errorMsg) = viewModel.applyConnection(config)
        success = isSuccessful
        message = errorMsg
        // Set from the apply step alone, so the flag can be true even when the route step later
        // fails.
        settingsSaved.value = isSuccessful
        if (success) {
             val (ready, routeError) = viewModel.awaitConnectionRoute()
             success = ready
             message = routeError
        }
        if (success) {
            viewModel.dismissConnectionChange()
            navController.popBackStack("Dashboard", false)
            activity?.prepareAndConnectVpnService()
        } else {
            error.value = message
        }
    } finally {
       // Cleared in finally, so a thrown exception or a cancellation still ends the saving state.
       saving.value = false
    }
}
