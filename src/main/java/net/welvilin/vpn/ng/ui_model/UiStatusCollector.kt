package net.welvilin.vpn.ng.ui_model

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import net.welvilin.vpn.ng.tunnel.TunnelStatus

internal class UiStatusCollector(
    private val view: UiModelAppView,
) : FlowCollector<TunnelStatus> {
    /**
     * Each status first replaces vpnStatus in the UI state, then reaches diagnostics.
     */
    override suspend fun emit(value: TunnelStatus) {
        view._uiState.update { it.copy(vpnStatus = value) }
        view.connectionDiagnostics.connectionChanged(value)
    }
}
