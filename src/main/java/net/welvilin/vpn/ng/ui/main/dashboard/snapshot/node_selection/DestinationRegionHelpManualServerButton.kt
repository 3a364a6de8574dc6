/*
 * A button that leaves the region help for manual server entry. On click it clears the
 * showRegionHelp flag and then invokes onManualServer, so the help is dismissed before the
 * callback runs.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import net.welvilin.vpn.ng.R

internal class DestinationRegionHelpManualServerButton(
    val showRegionHelp: MutableState<Boolean>,
    val onManualServer: () -> Unit
) {
    @Composable
    operator fun invoke() {
        TextButton(onClick = {
            showRegionHelp.value = false
            onManualServer()
        }) {
            Text(stringResource(R.string.connection_manual_server))
        }
    }
}
