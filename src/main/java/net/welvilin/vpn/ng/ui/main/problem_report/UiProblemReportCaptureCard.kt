/*
 * Shows the packet capture attachment controls in a problem report. The row holds a checkbox-style
 * attachment toggle and a delete button, and under it is a line with the saved file's size and
 * time. Both controls report back only through the two callbacks.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.tunnel.PacketCaptureInfo

/**
 * The packet-capture attachment controls for a problem report. Call it only when the capture has
 * a file, because the file line below fails without one.
 */
@Composable
internal fun UiProblemReportCaptureCard(
    capture: PacketCaptureInfo,
    attachPacketDump: Boolean,
    submitting: Boolean,
    busy: Boolean,
    onAttachPacketDumpChange: (Boolean) -> Unit,
    onDeleteCapture: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The toggle and the delete button share one enabled flag, so both lock while the report
        // is being submitted or other work is busy.
        val controlsEnabled = !submitting && !busy
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the attachment row take the free width, which keeps the delete
            // button at the row's end.
            ReportAttachmentRow(
                label = stringResource(R.string.attach_packet_dump),
                checked = attachPacketDump,
                enabled = controlsEnabled,
                onCheckedChange = onAttachPacketDumpChange,
                modifier = Modifier
                    .weight(1f)
                    .testTag("report-packets"),
            )
            TextButton(
                onClick = onDeleteCapture,
                enabled = controlsEnabled,
                modifier = Modifier.testTag("report-delete-packets"),
            ) {
                Text(stringResource(R.string.delete_button))
            }
        }
        // checkNotNull throws IllegalStateException when info has no file. The description below
        // uses the file's own byte count, because no size is passed.
        val captureFile = checkNotNull(capture.file)
        Text(
            text = captureFileDescription(captureFile),
            modifier = Modifier
                .padding(start = 36.dp)
                .testTag("report-packet-file"),
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
