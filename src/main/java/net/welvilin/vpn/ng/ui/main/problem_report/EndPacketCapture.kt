/*
 * Stops packet capture through the view model, keeping the finishing flag true while that call
 * runs.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import net.welvilin.vpn.ng.tunnel.PacketCapture
import net.welvilin.vpn.ng.ui_model.UiModelAppState
import net.welvilin.vpn.ng.ui_model.UiModelAppView

suspend fun endPacketCapture(
    viewModel: UiModelAppView,
    finishing: MutableState<Boolean>,
    app: State<UiModelAppState>,
) {
    finishing.value = true
    try {
        val captureInProgress =
            app.value
                .vpnStatus.packetCapture == PacketCapture.ARMED
        // ARMED means a capture is in progress, so capture is requested off; any other state is
        // handed to finishPacketCapture.
        if (captureInProgress) {
            viewModel.requestPacketCapture(false)
        } else {
            viewModel.finishPacketCapture()
        }
    } finally {
        // Cleared in finally so the flag resets even if the call throws or the coroutine is
        // cancelled.
        finishing.value = false
    }
}
