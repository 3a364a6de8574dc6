/*
 * Renders the packet capture screen from the tunnel status and the capture info; every action is
 * passed back through a callback. The capture state (ACTIVE or ARMED) and the tunnel phase choose
 * the heading, the help text, the size progress, the saved-file card, any errors and the one group
 * of action buttons that shows. The footer slot is supplied by the caller. It appears while a
 * capture is armed and not busy, and also when no start button is offered and nothing is in
 * transition or busy.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import android.text.format.Formatter
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.tunnel.PacketCapture
import net.welvilin.vpn.ng.tunnel.PacketCaptureInfo
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelStatus

/**
 * The capture screen's body; it renders one layout chosen by recording, pending and whether a
 * file exists. Captures cannot run over a free VPN route, so freeVpnAllowed withholds the start
 * button.
 */
@Composable
fun UiPacketCaptureContent(
    vpnStatus: TunnelStatus,
    info: PacketCaptureInfo,
    busy: Boolean,
    onStart: () -> Unit,
    onFinish: () -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onDelete: () -> Unit,
    footer: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    freeVpnAllowed: Boolean = false,
) {
    // status and capture are plain aliases of vpnStatus and info; the code below uses both the
    // aliases and the originals.
    val status = vpnStatus
    val capture = info
    val file = info.file
    val context = LocalContext.current
    // recording means the capture state is ACTIVE and pending means it is ARMED. transition covers
    // CONNECTING and DISCONNECTING and feeds the heading, the finish button and the spinner below.
    val recording = vpnStatus.packetCapture == PacketCapture.ACTIVE
    val pending = vpnStatus.packetCapture == PacketCapture.ARMED
    val transition = vpnStatus.phase == TunnelPhase.CONNECTING || vpnStatus.phase == TunnelPhase.DISCONNECTING
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(
            text = stringResource(R.string.capture_steps),
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelLarge,
        )
        // Precedence: a recording tunnel in transition shows the connecting or disconnecting
        // label, then recording, pending, a saved file, and finally the entry text. Pending wins
        // over a saved file here.
        val title = when {
            recording && transition -> if (status.phase == TunnelPhase.CONNECTING) R.string.connection_connecting else R.string.disconnecting
            recording -> R.string.capture_recording
            pending -> R.string.capture_pending
            file != null -> R.string.capture_complete
            else -> R.string.capture_entry
        }
        // The heading is a polite live region, so accessibility services announce it when the
        // state above changes it.
        Text(
            text = stringResource(title),
            modifier = Modifier
                .testTag("capture-heading")
                .semantics { liveRegion = LiveRegionMode.Polite },
            style = MaterialTheme.typography.headlineSmall,
        )
        // The help text has no pending case. A pending capture shows the file text if a file is
        // saved, and the prepare help otherwise.
        val body = when {
            recording -> R.string.capture_recording_help
            file != null -> R.string.packet_capture_available
            else -> R.string.capture_prepare_help
        }
        Text(stringResource(body), style = MaterialTheme.typography.bodyLarge)
        if (recording) {
            // Example: 500,000 bytes fill a quarter of the bar, and 3,000,000 bytes are clamped to
            // a full bar.
            LinearProgressIndicator(
                // Progress is measured against 2,000,000 bytes
                progress = { (capture.bytes / 2_000_000f).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                stringResource(
                    R.string.capture_size,
                    Formatter.formatShortFileSize(context, capture.bytes),
                ),
                modifier = Modifier.testTag("capture-size"),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The card is given info.bytes as the size, not the file's own byte count. Its delete
        // button is disabled while busy.
        file?.let {
            OutlinedCard(modifier = Modifier.fillMaxWidth()) {
                UiPacketCaptureContentCard(
                    capture = it,
                    size = capture.bytes,
                    deletable = !busy,
                    delete = onDelete,
                )
            }
        }
        // The capture failure and the tunnel's error below are checked independently, so both can
        // show at once.
        if (capture.failed) {
            Text(
                text = stringResource(R.string.capture_failed),
                color = MaterialTheme.colorScheme.error,
            )
        }
        status.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        when {
            // Finishing is blocked both while another action is busy and while the tunnel is
            // changing phase.
            recording -> Button(
                onClick = onFinish,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .testTag("capture-finish"),
                enabled = !busy && !transition,
            ) { Text(stringResource(R.string.capture_finish)) }
            // While armed, the footer is hidden during busy work, and only the cancel button
            // stays, disabled until the work ends.
            pending -> {
                if (!busy) {
                    footer()
                }
                TextButton(
                    onClick = onStop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("capture-cancel"),
                    enabled = !busy,
                ) { Text(stringResource(R.string.capture_cancel)) }
            }
            else -> {
                // The report button shows only when a file is saved and the capture is neither
                // recording nor armed.
                if (file != null) {
                    Button(
                        onClick = onSend,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 52.dp)
                            .testTag("capture-report"),
                        enabled = !busy,
                    ) { Text(stringResource(R.string.capture_continue_report)) }
                }
                // This note shows only when a file is saved, between the report button and the
                // start button.
                if (file != null) {
                    Text(
                        text = stringResource(R.string.capture_replace),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Starting a capture requires a connected tunnel that is not a free VPN route; with
                // a saved file the start button is outlined so the report button stays the
                // primary action.
                if (status.phase == TunnelPhase.CONNECTED && !freeVpnAllowed) {
                    if (file == null) {
                        Button(
                            onClick = onStart,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .testTag("capture-start"),
                            enabled = !busy,
                        ) { Text(stringResource(R.string.capture_start_root)) }
                    } else {
                        OutlinedButton(
                            onClick = onStart,
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 52.dp)
                                .testTag("capture-start"),
                            enabled = !busy,
                        ) { Text(stringResource(R.string.capture_start_root)) }
                    }
                } else if (transition || busy) {
                    // The else-if is reached when the tunnel is not connected, or when
                    // freeVpnAllowed is true. It shows a spinner while the tunnel is in transition
                    // or busy, and the footer otherwise. For example, a connected free VPN route
                    // with nothing busy shows the footer instead of a start button.
                    CircularProgressIndicator()
                } else {
                    footer()
                }
            }
        }
    }
}

