package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.MainActivity
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.ui_model.UiModelAppState
import net.welvilin.vpn.ng.ui_model.UiModelAppView

internal suspend fun selectSnapshot(
    connect: Boolean,
    viewModel: UiModelAppView,
    snapshot: SerializableSnapshotConfig,
    navController: NavHostController,
    activity: MainActivity?,
    uiState: State<UiModelAppState>,
    error: MutableState<String>,
    busy: MutableState<Boolean>
) {
    try {
        // Read once before the call so both branches below test the pre-selection state, even if
        // the call updates it.
        val wasConnected = uiState.value.vpnIsConnected
        val (ok, msg) =
            if (connect && !wasConnected) {
                // Not connected yet: prepare a fresh connection with the selected snapshot.
                viewModel.prepareInitialConnection(snapshot) { _: Boolean -> }
            } else {
                // Apply the snapshot to the current connection state.
                viewModel.applyConnection(snapshot, wasConnected)
            }
        if (ok) {
            // Returns to Dashboard and keeps it on the stack.
            navController.popBackStack("Dashboard", false)
            // Start the VPN service only when this selection initiated a new connection.
            if (connect && !wasConnected) {
                if (activity != null) {
                    activity.prepareAndConnectVpnService()
                } else {
                    // With no activity the VPN service cannot be started, so the journey begun
                    // above is cancelled.
                    viewModel.cancelConnectionJourney()
                }
            }
        } else {
            error.value = msg
        }
    } finally {
        // Clears busy on every exit, including exceptions and coroutine cancellation.
        busy.value = false
    }
}
