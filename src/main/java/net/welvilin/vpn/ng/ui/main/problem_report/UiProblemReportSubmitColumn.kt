/*
 * Renders the submit area of a problem report form: a progress bar with status text while sending,
 * or a hint that a description is needed, above a full-width submit button. The caller owns all
 * state and passes it in, and the button reports back only through onSubmit, which runs only when
 * canSubmit is true.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.report.ReportFailure
import net.welvilin.vpn.ng.tunnel.TunnelStatus
import net.welvilin.vpn.ng.tunnel.capturePending

@Composable
fun UiProblemReportSubmitColumn(
    submitting: Boolean, progress: Float?, canSubmit: Boolean, status: TunnelStatus,
    busy: Boolean, accent: Color, dark: Boolean, controller: SoftwareKeyboardController?,
    focus: FocusManager, onSubmit: () -> Unit, failure: ReportFailure?, packetSelected: Boolean
) {
    Column(Modifier.padding(horizontal = 16.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Submitting takes precedence; the hint appears only when submission is blocked and
        // neither a capture is pending nor busy is set.
        if (submitting) {
            // A null progress gives an indeterminate bar; otherwise the lambda feeds the
            // determinate fraction.
            if (progress == null) LinearProgressIndicator(Modifier.fillMaxWidth()) else LinearProgressIndicator({ progress }, Modifier.fillMaxWidth())
            // Only progress exactly 1f shows the waiting-for-receipt text; 0.5 or null still shows
            // the sending text.
            Text(stringResource(if (progress == 1f) R.string.report_waiting_receipt else R.string.report_sending_background), Modifier.testTag("report-progress"), style = MaterialTheme.typography.bodySmall)
        } else if (!canSubmit && !status.capturePending && !busy) {
            Text(stringResource(R.string.report_description_needed), Modifier.testTag("report-required"), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The keyboard is hidden and focus cleared before onSubmit runs; content color is dark on
        // dark themes, otherwise white.
        Button({ if (canSubmit) { controller?.hide(); focus.clearFocus(); onSubmit() } },
            Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("report-submit"), enabled = canSubmit,
            colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = if (dark) Color(0xFF052844) else Color.White)) {
            SubmitButtonLabel(submitting, failure, packetSelected)
        }
    }
}
