/*
 * Shows why sending a problem report failed. Each ReportFailure value maps to its own message, and
 * only a network failure adds a button that calls onMyRequests.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.report.ReportFailure

@Composable
internal fun UiProblemReportFailure(
    failure: ReportFailure?,
    onMyRequests: () -> Unit,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(
                when (failure) {
                    ReportFailure.NETWORK -> R.string.report_network_failure
                    ReportFailure.SERVER -> R.string.report_send_failure
                    ReportFailure.STORAGE -> R.string.report_save_failure
                    // The parameter is nullable, but null throws NoWhenBranchMatchedException, so
                    // callers must compose this only when a failure is set.
                    null -> throw NoWhenBranchMatchedException()
                },
            ),
            color = MaterialTheme.colorScheme.onErrorContainer,
        )
        // Only a network failure offers the my-requests button; server and storage failures show
        // their message alone.
        if (failure == ReportFailure.NETWORK) {
            TextButton(onClick = onMyRequests) {
                Text(stringResource(R.string.my_requests))
            }
        }
    }
}
