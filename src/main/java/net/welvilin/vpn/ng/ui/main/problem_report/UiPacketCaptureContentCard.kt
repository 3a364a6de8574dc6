package net.welvilin.vpn.ng.ui.main.problem_report

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.tunnel.PacketCaptureFile

/**
 * One line about a capture file: its size and when it was written, e.g. "1.2 MB · 3/4/25 10:15".
 * bytes defaults to the file's own size.
 */
@Composable
internal fun captureFileDescription(file: PacketCaptureFile, bytes: Long = file.bytes): String =
    Formatter.formatShortFileSize(LocalContext.current, bytes) + " · " +
        DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(file.modifiedAt))

/**
 * Card body for a saved capture on the capture screen: the file line and the delete button.
 */
@Composable
internal fun UiPacketCaptureContentCard(
    capture: PacketCaptureFile,
    size: Long,
    deletable: Boolean,
    delete: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(stringResource(R.string.capture_file), style = MaterialTheme.typography.titleSmall)
        Text(
            text = captureFileDescription(capture, size),
            modifier = Modifier.testTag("capture-file"),
            style = MaterialTheme.typography.bodySmall,
        )
        TextButton(
            onClick = delete,
            enabled = deletable,
            modifier = Modifier.testTag("capture-delete"),
            content = CaptureDeleteTextContent,
        )
    }
}
