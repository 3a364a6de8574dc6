/*
 * Draws a full-screen, scrollable progress view for a connection change that is in progress. It
 * reads three flows from the view model: the change progress, the general UI state and the
 * automatic route state. The headline follows the change phase and the subtitle follows the route
 * phase. The route comes from the progress when there is one and otherwise from the route state.
 * During measuring with a known server count it shows a determinate bar and a count. Cancel hands
 * control back through onCancel.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.tunnel.AutomaticRoutePhase
import net.welvilin.vpn.ng.tunnel.ConnectionChangePhase
import net.welvilin.vpn.ng.tunnel.isPreparing
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiConnectionChangeProgress(viewModel: UiModelAppView, onCancel: () -> Unit) {
    // collectAsState recomposes this screen whenever any of the three flows emits, so the texts
    // and bar track live values.
    val progress by viewModel.connectionProgress.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val routeState by viewModel.automaticRouteState.collectAsState()
    val view = LocalView.current
    // Keep the screen on while the change runs, restoring the previous setting afterwards.
    DisposableEffect(view) {
        val wasKept = view.keepScreenOn
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = wasKept }
    }

    val phase = progress?.phase
    // The route inside the progress wins; the route state is used only while its phase counts as
    // preparing, so a route state in any other phase leaves route null and the subtitle falls back
    // to the wait text.
    val route = progress?.route ?: routeState?.takeIf { it.phase.isPreparing() }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            stringResource(
                when (phase) {
                    ConnectionChangePhase.PREPARING -> R.string.route_prepare_title
                    ConnectionChangePhase.RESTORING -> R.string.connection_restoring
                    ConnectionChangePhase.CONNECTING -> R.string.connection_connecting
                    else -> R.string.workflow_applying
                }
            ),
            style = MaterialTheme.typography.headlineSmall,
        )
        // The keep-connected note appears only when preparing starts while the VPN is still up.
        if (phase == ConnectionChangePhase.PREPARING && uiState.vpnIsConnected) {
            Text(stringResource(R.string.connection_preparing_keep_connected))
        }
        Text(
            stringResource(
                when (route?.phase) {
                    AutomaticRoutePhase.MEASURING -> R.string.route_prepare_measure
                    AutomaticRoutePhase.SYNCING -> R.string.route_prepare_upload
                    AutomaticRoutePhase.CALCULATING -> R.string.route_prepare_find
                    else -> R.string.connection_change_wait
                }
            )
        )
        // The totalServers > 0 guard prevents division by zero; for example 3 of 12 checked gives
        // 0.25, and coerceIn keeps the bar in 0 to 1 even if the checked count passes the total.
        if (route?.phase == AutomaticRoutePhase.MEASURING && route.totalServers > 0) {
            LinearProgressIndicator(
                progress = { (route.checkedServers.toFloat() / route.totalServers).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(stringResource(R.string.route_prepare_count, route.checkedServers, route.totalServers))
        } else {
            // Any other case shows an indeterminate bar, because there is no count to measure
            // against.
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // Cancel is disabled while restoring, so a restore cannot be interrupted from here.
        OutlinedButton(
            onClick = onCancel,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            enabled = phase != ConnectionChangePhase.RESTORING,
        ) { Text(stringResource(R.string.common_cancel)) }
    }
}
