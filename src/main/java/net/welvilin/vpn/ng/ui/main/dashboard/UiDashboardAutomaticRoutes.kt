/*
 * Renders the dashboard's connection block: rows naming the servers in use, a status card for
 * automatic route preparation, and the connect button. The server rows and the status card both
 * look up the current snapshot in AutomaticRouteState, through routesFor and phaseFor. The card
 * picks its texts from the route phase, the refresh outcome and the failure kind. It keeps one
 * local saveable flag that controls a bottom sheet of alternative routes. User actions are passed
 * up through callbacks, so nothing here changes route or tunnel state directly.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import kotlin.ranges.coerceIn
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.serializable.usesSecondaryServer
import net.welvilin.vpn.ng.singleton.ShortestPathEntry
import net.welvilin.vpn.ng.tunnel.AutomaticRoutePhase
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.RouteFailure
import net.welvilin.vpn.ng.tunnel.RouteRefreshOutcome
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelStatus
import net.welvilin.vpn.ng.tunnel.isPreparing
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.serverRoleTitleResource

@Composable
internal fun DashboardServerRows(
    snapshot: SerializableSnapshotConfig,
    state: AutomaticRouteState,
    selected: Boolean,
    onSelectServer: (Boolean) -> Unit,
) {
    // A free server replaces the role rows entirely: one row is shown and the function returns
    // before route lookup, so no secondary row can appear.
    val freeServer = snapshot.freeVpnServer
    if (freeServer != null) {
        ConnectionSettingRow(
            label = stringResource(R.string.free_vpn),
            value = freeServer.location,
            enabled = selected,
            onClick = { onSelectServer(false) },
        )
        return
    }
    // Routes may be null while nothing has been calculated yet; serverValue then falls back to the
    // generic automatic text.
    val routes = state.routesFor(snapshot)
    // The Boolean passed to onSelectServer marks the secondary role: false for the primary (and
    // free) row, true for the secondary row.
    ConnectionSettingRow(
        label = stringResource(serverRoleTitleResource(snapshot.nodeMode, secondary = false)),
        value = serverValue(snapshot.selectedPrimaryServer, routes?.primaryServer),
        enabled = selected,
        onClick = { onSelectServer(false) },
    )
    // The second row exists only for snapshots whose node mode uses a secondary server.
    if (snapshot.usesSecondaryServer) {
        ConnectionSettingRow(
            label = stringResource(serverRoleTitleResource(snapshot.nodeMode, secondary = true)),
            value = serverValue(snapshot.selectedSecondaryServer, routes?.secondaryServer),
            enabled = selected,
            onClick = { onSelectServer(true) },
        )
    }
}

// A location of "Auto" means the server is chosen by automatic routing.
@Composable
private fun serverValue(
    selected: SerializableStaticNodeInfo,
    automatic: SerializableStaticNodeInfo?,
): String = when {
    // A manually chosen location wins. For example, a selected "Auto" with an automatic route
    // located in X shows auto_route_server formatted with X. With no calculated route it shows
    // plain automatic.
    selected.location != "Auto" ->
        selected.location
    automatic != null ->
        stringResource(R.string.auto_route_server, automatic.location)
    else ->
        stringResource(R.string.automatic)
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun AutomaticRouteStatus(
    snapshot: SerializableSnapshotConfig,
    state: AutomaticRouteState,
    editable: Boolean,
    connected: Boolean = false,
    onSelectPath: ((ShortestPathEntry) -> Unit)? = null,
    isPathSelectable: (ShortestPathEntry) -> Boolean = { true },
    onRecalculate: () -> Unit,
) {
    // A NOT_REQUIRED phase renders nothing at all, including the alternatives sheet.
    val phase = state.phaseFor(snapshot)
    if (phase == AutomaticRoutePhase.NOT_REQUIRED) return
    val preparing = phase.isPreparing()
    val failed = phase == AutomaticRoutePhase.FAILED
    // Keyed on the snapshot, so switching to another snapshot resets the sheet to hidden, while a
    // configuration change keeps it open.
    var alternativesVisible by rememberSaveable(snapshot) { mutableStateOf(false) }
    val routes = state.routesFor(snapshot)
    // Reruns whenever phase or connected changes and closes the sheet once the route is no longer
    // READY or the tunnel connects, so stale choices cannot be picked.
    LaunchedEffect(phase, connected) {
        if (phase != AutomaticRoutePhase.READY || connected) alternativesVisible = false
    }
    // Every condition must hold for the sheet to show. If routes become null or editing is
    // disabled, the sheet disappears even though the flag stays set.
    if (alternativesVisible && routes != null && !connected && editable && onSelectPath != null) {
        // Skipping the partial state makes the sheet open straight to full height.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ModalBottomSheet(
            onDismissRequest = { alternativesVisible = false },
            sheetState = sheetState,
        ) {
            // Picking a path closes the sheet before forwarding the entry, so the caller's
            // handling runs with the sheet already dismissed.
            UiRecommendedRouteChoices(
                routes = routes,
                isPathSelectable = isPathSelectable,
                onSelectPath = {
                    alternativesVisible = false
                    onSelectPath(it)
                },
                onDismiss = { alternativesVisible = false },
                modifier = Modifier.fillMaxHeight(fraction = 0.85f),
            )
        }
    }
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp),
        shape = MaterialTheme.shapes.medium,
        color = if (failed) {
            MaterialTheme.colorScheme.errorContainer
        } else {
            MaterialTheme.colorScheme.surfaceContainer
        },
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The spinner appears only for phases that isPreparing reports as in progress.
                if (preparing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                    )
                }
                Text(
                    text = stringResource(
                        when (phase) {
                            AutomaticRoutePhase.MEASURING -> R.string.route_prepare_measure
                            AutomaticRoutePhase.SYNCING -> R.string.route_prepare_upload
                            AutomaticRoutePhase.CALCULATING -> R.string.auto_route_calculating
                            // Being connected takes precedence over the refresh outcome: READY
                            // with NEW_SERVERS while connected shows auto_route_ready, not
                            // auto_route_changed. A null or other outcome also falls through to
                            // ready.
                            AutomaticRoutePhase.READY -> when {
                                connected -> R.string.auto_route_ready
                                state.refreshOutcome == RouteRefreshOutcome.SAME_SERVERS -> R.string.auto_route_same
                                state.refreshOutcome == RouteRefreshOutcome.NEW_SERVERS -> R.string.auto_route_changed
                                else -> R.string.auto_route_ready
                            }
                            AutomaticRoutePhase.FAILED -> R.string.path_calculation_failed
                            AutomaticRoutePhase.NEEDS_DESTINATION -> R.string.editor_choose_destination
                            else -> R.string.auto_route_waiting
                        },
                    ),
                    style = MaterialTheme.typography.titleSmall,
                )
            }
            // The second line explains the state. When failed, it names which stage failed rather
            // than the phase.
            Text(
                text = stringResource(
                    if (failed) {
                        // The failure kind, not the phase, selects the message, so a measurement,
                        // sync or route failure each gets its own text.
                        when (state.failure) {
                            RouteFailure.MEASUREMENT -> R.string.route_prepare_measurement_failed
                            RouteFailure.SYNC -> R.string.route_prepare_sync_failed
                            RouteFailure.ROUTE -> R.string.route_prepare_route_failed
                        }
                    } else {
                        when (phase) {
                            // Measuring and syncing share one help text that ignores the connected
                            // flag.
                            AutomaticRoutePhase.MEASURING,
                            AutomaticRoutePhase.SYNCING,
                            -> R.string.route_prepare_background_help

                            else -> when {
                                // Connected is checked before any READY case, so a connected
                                // tunnel always gets the connected help, whatever the outcome.
                                connected -> R.string.auto_route_connected_help
                                phase == AutomaticRoutePhase.READY &&
                                    state.refreshOutcome == RouteRefreshOutcome.SAME_SERVERS ->
                                    R.string.auto_route_same_help

                                phase == AutomaticRoutePhase.READY -> R.string.auto_route_ready_help
                                phase == AutomaticRoutePhase.NEEDS_DESTINATION -> R.string.connection_auto_description
                                else -> R.string.auto_route_wait_help
                            }
                        }
                    },
                ),
                style = MaterialTheme.typography.bodySmall,
            )
            // The total must be positive so the division below cannot divide by zero. Checked
            // counts above the total are clamped, for example 3 of 10 gives 0.3 and 12 of 10 gives
            // 1.0.
            if (phase == AutomaticRoutePhase.MEASURING && state.totalServers > 0) {
                LinearProgressIndicator(
                    progress = {
                        (
                            state.checkedServers.toFloat() /
                                state.totalServers
                            ).coerceIn(0f, 1f)
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The numeric count is shown next to the bar with the same two values, unclamped.
                Text(
                    text = stringResource(
                        R.string.route_prepare_count,
                        state.checkedServers,
                        state.totalServers,
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Recalculation is offered only while editable and disconnected, and not while a
            // destination is still missing. It is disabled during preparation, so a new run cannot
            // be requested from here while one is in progress.
            if (editable && !connected && phase != AutomaticRoutePhase.NEEDS_DESTINATION) {
                TextButton(
                    onClick = onRecalculate,
                    enabled = !preparing,
                    modifier = Modifier
                        .align(Alignment.End)
                        .testTag("auto-route-refresh"),
                ) {
                    // The label depends on the phase: a failed phase offers a recheck instead of a
                    // recalculation.
                    AutomaticRouteRefreshLabel(phase = phase)
                }
            }
            // The alternatives button needs calculated routes and a selection handler. It only
            // sets the flag, and the sheet above appears on the next composition if its own
            // conditions still hold.
            if (editable && !connected && routes != null && onSelectPath != null) {
                TextButton(
                    onClick = { alternativesVisible = true },
                    modifier = Modifier
                        .align(Alignment.End)
                        .testTag("auto-route-choices"),
                ) {
                    Text(stringResource(R.string.manage_alternatives))
                }
            }
        }
    }
}

// A failed route is checked again; any other phase recalculates.
@Composable
private fun AutomaticRouteRefreshLabel(phase: AutomaticRoutePhase) {
    Text(
        stringResource(
            if (phase == AutomaticRoutePhase.FAILED) R.string.auto_route_recheck
            else R.string.auto_route_recalculate,
        ),
    )
}

@Composable
internal fun DashboardConnectionButton(
    status: TunnelStatus,
    config: SerializableSnapshotConfig?,
    routeState: AutomaticRouteState,
    canUseOptionalFeatures: Boolean,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the DISCONNECTING phase disables the button. Every other tunnel phase leaves it
    // clickable, and the caller supplies both the label and the action.
    val enabled = status.phase != TunnelPhase.DISCONNECTING
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = modifier.testTag("dashboard-connect"),
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
