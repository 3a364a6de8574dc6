/*
 * Shows the connect button's text, which switches to the retry string whenever an error is
 * present.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

@Composable
fun RowScope.ConnectButtonLabel(error: MutableState<String?>) {
  Text(
    text = if (error.value != null) {
      // Only nullness is checked, and the error text itself is never displayed here.
      stringResource(R.string.route_prepare_retry)
    } else {
      stringResource(R.string.workflow_connect)
    },
  )
}
