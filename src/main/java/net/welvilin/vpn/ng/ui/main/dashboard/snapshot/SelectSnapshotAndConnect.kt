/*
 * Applies the chosen snapshot as the connection and, on success, goes back to Dashboard, starting
 * the VPN if asked. Each view-model step returns a pair: first means success, second is the error
 * text that goes into error. busy is cleared whatever happens.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.ui_model.UiModelAppState
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal suspend fun selectSnapshotAndConnect(
    viewModel: UiModelAppView,
    snapshot: SerializableSnapshotConfig,
    connect: Boolean,
    navController: NavHostController,
    activity: MainActivity?,
    uiState: State<UiModelAppState>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The connection state is read once, so every later check uses the same value. Example:
        // with connect true while already connected, the snapshot is applied and navigation
        // happens, but the service is not started.
        val currentlyConnected = uiState.value.vpnIsConnected
        var result = viewModel.applyConnection(snapshot, currentlyConnected)
        // A new connection is only prepared when connecting from a disconnected state.
        if (result.first && connect && !currentlyConnected) {
            result = viewModel.prepareActiveConnection()
        }
        if (result.first) {
            // With inclusive false, Dashboard stays on the stack and only the screens above it are
            // removed.
            navController.popBackStack("Dashboard", inclusive = false)
            if (connect && !currentlyConnected) activity?.prepareAndConnectVpnService()
        } else {
            error.value = result.second
        }
    } finally {
        busy.value = false
    }
}
