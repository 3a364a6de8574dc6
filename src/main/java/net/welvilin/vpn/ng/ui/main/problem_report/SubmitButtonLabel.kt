/*
 * Builds the label inside the problem report's submit button. While a report is being sent it puts
 * a small spinner in front of the text, and the text itself is picked from the current report
 * state. It is a RowScope extension, so the spinner and the text sit side by side in the button's
 * row.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.report.ReportFailure

@Composable
internal fun RowScope.SubmitButtonLabel(
    submitting: Boolean,
    failure: ReportFailure?,
    packetSelected: Boolean,
) {
    // The 18 dp spinner takes LocalContentColor so it matches the color the button gives its
    // label, and the 8 dp spacer keeps it off the text.
    if (submitting) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = LocalContentColor.current,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
    }
    // The first true case wins: submitting, then a past failure, then a selected packet capture.
    // For example, submitting=true with a failure still shows the submitting text, and a failure
    // with packetSelected=true shows the retry text.
    Text(
        text = stringResource(
            if (submitting) {
                R.string.submitting_report
            } else if (failure != null) {
                R.string.report_retry
            } else if (packetSelected) {
                R.string.report_send_packets
            } else {
                R.string.submit_report
            },
        ),
    )
}
