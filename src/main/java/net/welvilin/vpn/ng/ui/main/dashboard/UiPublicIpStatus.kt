/*
 * Shows a dashboard card that summarizes the public IP check and whether traffic leaves through
 * the expected exit, plus a bottom sheet with the full details. UiPublicIpStatus collects three
 * view-model flows: public IP state, UI state and the active snapshot. It reports the card as
 * visible only while the screen is resumed, works out whether per-app mode is active, and passes
 * plain values to PublicIpStatusContent. That function picks one summary string from the tunnel
 * phase and the check state, and the card and the sheet share it. Both refresh controls call the
 * same onRefresh callback.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.text.DateFormat
import java.util.Date
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.publicip.PublicIpExitComparison
import net.welvilin.vpn.ng.publicip.PublicIpRoute
import net.welvilin.vpn.ng.publicip.PublicIpState
import net.welvilin.vpn.ng.publicip.observedExitName
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * 현재 터널 상태와 public IP 확인 결과를 연결한다.
 */
@Composable
fun UiPublicIpStatus(viewModel: UiModelAppView) {
    val publicIpState by viewModel.publicIpState.collectAsState()
    val uiState by viewModel.uiState.collectAsState()
    val activeSnapshot by viewModel.activeSnapshot.collectAsState()
    // Visibility turns true on resume and false on pause or disposal, so the view model is told
    // the card is showing only while the lifecycle is resumed. Keying on viewModel restarts the
    // effect if a different view model is passed.
    LifecycleResumeEffect(viewModel) {
        viewModel.setPublicIpVisible(true)
        onPauseOrDispose { viewModel.setPublicIpVisible(false) }
    }
    val status = uiState.vpnStatus
    val route = status.route
    // The live route's mode wins, and the active snapshot's mode is used only when route is null.
    // If both are null, the comparison fails and perApp is false.
    val perAppActive =
        (route?.vpnMode ?: activeSnapshot?.vpnMode) ==
            SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN
    PublicIpStatusContent(
        state = publicIpState,
        phase = status.phase,
        perApp = perAppActive,
        onRefresh = viewModel::refreshPublicIp,
    )
}

/**
 * 기본 화면은 한 줄 요약만 두고 전체 주소/안내는 모두 시트로 분리한다.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublicIpStatusContent(
    state: PublicIpState,
    phase: TunnelPhase,
    perApp: Boolean,
    onRefresh: () -> Unit,
) {
    // Sheet visibility is local state held with plain remember, so it is not saved when the
    // activity is recreated and starts closed again.
    var detailsVisible by remember { mutableStateOf(false) }
    val clipboardManager = LocalClipboardManager.current
    val connected = phase == TunnelPhase.CONNECTED
    val transitioning = phase == TunnelPhase.CONNECTING || phase == TunnelPhase.DISCONNECTING
    // A null exitName hides the name line and keeps the summary at bodyMedium. It also makes the
    // sheet's server line fall back to result.address. The name is suppressed while connecting,
    // disconnecting, checking or unavailable.
    val exitName = state.observedExitName().takeIf { !transitioning && !state.checking && !state.unavailable }
    val summary =
        stringResource(
            when {
                transitioning -> R.string.public_ip_wait
                state.checking -> R.string.public_ip_checking
                state.unavailable -> R.string.public_ip_unavailable
                // 앱별 모드에서는 호스트 동작을 단정하지 않고, 관찰 결과 문장만 제공한다.
                state.result != null && perApp && connected -> R.string.public_ip_app_scope
                // The comparison branches are reached only when connected and not caught by the
                // per-app case. For example, full-device mode with comparison DIFFERENT gives
                // public_ip_exit_different, and a comparison that is none of the three falls
                // through to the route checks.
                connected && state.comparison == PublicIpExitComparison.MATCH -> R.string.public_ip_exit_match
                connected && state.comparison == PublicIpExitComparison.DIFFERENT -> R.string.public_ip_exit_different
                connected && state.comparison == PublicIpExitComparison.UNVERIFIABLE ->
                    R.string.public_ip_exit_unverifiable
                // The route-based messages cover phases other than connected, and connected states
                // whose comparison matched no branch. A result whose route is neither WELVILIN nor
                // OTHER shows public_ip_unknown, and no result at all shows public_ip_not_checked.
                state.result?.route == PublicIpRoute.WELVILIN -> R.string.public_ip_welvilin
                state.result?.route == PublicIpRoute.OTHER -> R.string.public_ip_other
                state.result != null -> R.string.public_ip_unknown
                else -> R.string.public_ip_not_checked
            },
        )

    Column(modifier = Modifier.fillMaxWidth()) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The whole text column is the tap target that opens the sheet. weight(1f) gives it
            // the remaining width and leaves the trailing spinner or refresh button at its own
            // size.
            Column(
                modifier =
                    Modifier
                        .weight(1f)
                        .clickable(role = Role.Button) { detailsVisible = true }
                        .padding(vertical = 8.dp)
                        .testTag("public-ip-details"),
            ) {
                Text(
                    text = stringResource(R.string.public_ip_title),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                exitName?.let { Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("public-ip-exit-name")) }
                // When an exit name is shown above it, the summary drops to bodySmall and acts as
                // a subtitle.
                Text(summary, style = if (exitName == null) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall)
            }
            // While a check runs, the spinner takes the place of the refresh button, so the card
            // cannot start a second check. Outside checks, the button is still disabled during
            // connect or disconnect.
            if (state.checking) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(12.dp)
                        .size(24.dp),
                    strokeWidth = 2.dp,
                )
            } else {
                IconButton(
                    onClick = onRefresh,
                    enabled = !transitioning,
                    modifier = Modifier.testTag("public-ip-refresh"),
                ) {
                    Icon(
                        Icons.Outlined.Refresh,
                        contentDescription = stringResource(R.string.public_ip_check_now),
                    )
                }
            }
        }
        // The per-app hint shows whenever per-app mode is active, whatever the tunnel phase.
        if (perApp) {
            Text(
                stringResource(R.string.public_ip_per_app_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }

    if (detailsVisible) {
        // skipPartiallyExpanded opens the sheet fully expanded, and any dismissal clears the flag
        // so the sheet leaves composition.
        ModalBottomSheet(
            onDismissRequest = { detailsVisible = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        ) {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 24.dp)
                        .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(stringResource(R.string.public_ip_title), style = MaterialTheme.typography.titleLarge)
                Text(summary, style = MaterialTheme.typography.bodyLarge)
                if (connected) {
                    // The expected exit is listed only while connected. A blank exitLocation falls
                    // back to exitAddress, so in that case the address appears in both lines.
                    state.expectedExit?.let { expected ->
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                stringResource(
                                    R.string.public_ip_expected_exit,
                                    expected.exitLocation.ifBlank { expected.exitAddress },
                                ),
                            )
                            Text(
                                expected.exitAddress,
                                modifier = Modifier.testTag("public-ip-expected-address"),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                // The observed result, the check time and the copy button are all hidden while
                // connecting or disconnecting, even if a result is still held.
                state.result?.let { result ->
                    if (!transitioning) {
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                stringResource(
                                    R.string.public_ip_server,
                                    exitName ?: result.address,
                                ),
                            )
                            Text(result.address, modifier = Modifier.testTag("public-ip-address"), style = MaterialTheme.typography.titleMedium)
                        }
                        // The timestamp line appears only when checkedAtMillis is non-null. It is
                        // formatted with a short date and a medium time in the default locale.
                        state.checkedAtMillis?.let {
                            Text(
                                stringResource(
                                    R.string.public_ip_checked_at,
                                    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(Date(it)),
                                ),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Only the raw address is copied, never the exit name shown above it.
                        TextButton(
                            onClick = { clipboardManager.setText(AnnotatedString(result.address)) },
                            modifier = Modifier.testTag("public-ip-copy"),
                        ) { Text(stringResource(R.string.public_ip_copy)) }
                    }
                }
                // The help text depends on per-app mode. The exit help is added only in
                // full-device mode while connected, the only case in which the summary can report
                // an exit comparison.
                Text(
                    stringResource(if (perApp) R.string.public_ip_per_app_help else R.string.public_ip_help),
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (!perApp && connected) {
                    Text(stringResource(R.string.public_ip_exit_help), style = MaterialTheme.typography.bodySmall)
                }
                // The extra help appears only for a result whose route is UNKNOWN. A null result
                // does not trigger it.
                if (state.result?.route == PublicIpRoute.UNKNOWN) {
                    Text(stringResource(R.string.public_ip_unknown_help), style = MaterialTheme.typography.bodySmall)
                }
                // Unlike the card, which hides its button during a check, the sheet keeps this
                // button visible but disabled both during a check and during a transition.
                OutlinedButton(onClick = onRefresh, enabled = !transitioning && !state.checking) {
                    Text(stringResource(R.string.public_ip_check_now))
                }
            }
        }
    }
}
