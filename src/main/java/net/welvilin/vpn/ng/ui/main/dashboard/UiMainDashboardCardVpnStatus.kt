/*
 * Renders the dashboard's VPN status card from the view model's UI state. It shows a status row
 * with a spinner or colored dot and a phase label, then optional OpenVPN progress, error,
 * interruption and support lines. While the state reports a connection, it shows traffic totals
 * passed in by the caller. For a free-VPN route in full-VPN mode, it also enables public-IP
 * checking while the screen is resumed and reports the outcome only when the check matches the
 * current route. Byte counts come from parameters, not from the state, so the caller controls how
 * often they change.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavHostController

import java.util.Locale

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.tunnel.OpenVpnProgress
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelRecovery
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * downBytes and upBytes default to 0, which formatTraffic renders as "0 B".
 */
@Composable
fun UiMainDashboardCardVpnStatus(
    viewModel: UiModelAppView,
    navController: NavHostController,
    modifier: Modifier = Modifier,
    downBytes: Long = 0L,
    upBytes: Long = 0L,
) {
    // Collecting as state recomposes the card on every uiState emission, and everything below
    // reads this one snapshot.
    val s = viewModel.uiState.collectAsState().value
    val vpnStatus = s.vpnStatus
    val openVpnProgress = vpnStatus.openVpnProgress

    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A polite live region lets accessibility services announce status changes without
        // interrupting current speech.
        Row(
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Transitional phases get a 20dp spinner, and every other phase gets a 10dp dot
            // colored by phase.
            if (vpnStatus.phase == TunnelPhase.CONNECTING || vpnStatus.phase == TunnelPhase.DISCONNECTING) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                val dotColor = when (vpnStatus.phase) {
                    TunnelPhase.CONNECTED -> MaterialTheme.colorScheme.primary
                    TunnelPhase.FAILED -> MaterialTheme.colorScheme.error
                    else -> MaterialTheme.colorScheme.outline
                }
                Box(modifier = Modifier.size(10.dp).background(dotColor, CircleShape))
            }
            // This when has no else branch, so a new TunnelPhase value stops it compiling until a
            // label is added here.
            val statusText = when (vpnStatus.phase) {
                TunnelPhase.CONNECTED -> stringResource(R.string.connected)
                // ENDING is tested before retrying, so an ending progress reads as disconnecting
                // even if it also reports retrying.
                TunnelPhase.CONNECTING -> when {
                    openVpnProgress == OpenVpnProgress.ENDING -> stringResource(R.string.disconnecting)
                    openVpnProgress?.retrying == true -> stringResource(R.string.openvpn_reconnecting)
                    else -> stringResource(R.string.connection_connecting)
                }
                TunnelPhase.DISCONNECTING -> stringResource(R.string.disconnecting)
                TunnelPhase.FAILED -> stringResource(R.string.connection_failed)
                TunnelPhase.DISCONNECTED -> stringResource(R.string.disconnected)
            }
            Text(text = statusText, style = MaterialTheme.typography.titleLarge)
        }

        // Other non-null progress values show their own message resource under the title, while
        // RECONNECTING and ENDING show none here.
        if (openVpnProgress != null && openVpnProgress != OpenVpnProgress.RECONNECTING && openVpnProgress != OpenVpnProgress.ENDING) {
            Text(text = stringResource(openVpnProgress.message), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }

        // With SIGN_IN recovery the raw error text is replaced by the session-expired message, and
        // otherwise the error string is shown unchanged.
        vpnStatus.error?.let { error ->
            val message = when (vpnStatus.recovery) {
                TunnelRecovery.SIGN_IN -> stringResource(R.string.workflow_session_expired)
                else -> error
            }
            Text(text = message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }
        if (vpnStatus.interrupted) {
            Text(text = stringResource(R.string.connection_interrupted), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }

        if (vpnStatus.phase == TunnelPhase.FAILED) {
            // The route string must match a destination registered in the nav graph.
            TextButton(onClick = { navController.navigate("ReportProblem") }) {
                Text(text = stringResource(R.string.workflow_contact_support))
            }
        }

        // This is gated on vpnIsConnected, a field separate from vpnStatus.phase.
        if (s.vpnIsConnected) {
            Text(text = "↓ ${formatTraffic(downBytes)}   ↑ ${formatTraffic(upBytes)}", style = MaterialTheme.typography.bodyMedium)
            val route = vpnStatus.route
            if (route != null && route.isFreeVpn) {
                if (route.vpnMode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN) {
                    val publicIpState = viewModel.publicIpState.collectAsState().value
                    // Visibility is turned on at each resume and off on pause or when the effect
                    // leaves composition, for example when the connection drops or the mode
                    // changes, so checks run only while this text is on screen.
                    LifecycleResumeEffect(viewModel) {
                        viewModel.setPublicIpVisible(true, true)
                        onPauseOrDispose {
                            viewModel.setPublicIpVisible(false, true)
                        }
                    }
                    // Only trust a public IP result that was checked against the current route.
                    val publicIp = publicIpState.takeIf { it.expectedExit == vpnStatus.route }
                    // The result is tested before unavailable: a present result reads verified,
                    // unavailable reads unverified with a Retry button, and no matching state
                    // reads checking.
                    val statusText = when {
                        publicIp?.result != null -> stringResource(R.string.openvpn_internet_verified)
                        publicIp?.unavailable == true -> stringResource(R.string.openvpn_internet_unverified)
                        else -> stringResource(R.string.openvpn_internet_checking)
                    }
                    Text(text = statusText, style = MaterialTheme.typography.bodyMedium)
                    if (publicIp?.unavailable == true) {
                        TextButton(onClick = viewModel::refreshPublicIp) {
                            Text(text = stringResource(R.string.workflow_retry))
                        }
                    }
                } else {
                    // Per-app mode shows a fixed hint and starts no public-IP check.
                    Text(text = stringResource(R.string.openvpn_per_app_check), style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

/**
 * Units are powers of 1024: 1536 bytes gives 1.5 KB, 1023 gives "1023 B", and 1_048_575 rounds to
 * "1024.0 KB". Decimals use the default locale's separator, and negative values fall through to
 * the byte branch.
 */
private fun formatTraffic(bytes: Long): String = when {
    bytes >= 1_073_741_824L -> "%.1f GB".format(Locale.getDefault(), bytes / 1_073_741_824.0)
    bytes >= 1_048_576L -> "%.1f MB".format(Locale.getDefault(), bytes / 1_048_576.0)
    bytes >= 1_024L -> "%.1f KB".format(Locale.getDefault(), bytes / 1_024.0)
    else -> "$bytes B"
}
