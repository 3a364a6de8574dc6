/*
 * Draws the intro block at the head of the destination list: a description line, a region-help
 * button and an optional manual-server button. The region-help click does two things in order,
 * calling closeSearch and then setting showRegionHelp to true; this class never clears the flag.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import net.welvilin.vpn.ng.R

internal class DestinationListIntro(
    val closeSearch: () -> Unit,
    val showRegionHelp: MutableState<Boolean>,
    val onManualServer: (() -> Unit)?
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        Text(
            stringResource(R.string.connection_destination_description),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium
        )
        // One click closes search and then raises the region-help flag.
        TextButton(
            onClick = {
                closeSearch()
                showRegionHelp.value = true
            },
            modifier = Modifier.padding(horizontal = 8.dp)
        ) {
            Text(stringResource(R.string.connection_region_help))
        }
        // The button appears only when a handler is given; a null handler hides it rather than
        // showing a dead button.
        if (onManualServer != null) {
            // onManualServer is a val of this class, so Kotlin smart-casts it to non-null here and
            // it can be passed straight as onClick.
            TextButton(
                onClick = onManualServer,
                modifier = Modifier.padding(horizontal = 8.dp)
            ) {
                // Uses the same label string as DestinationRegionHelpManualServerButton, so both
                // routes to a manual server read alike.
                Text(stringResource(R.string.connection_manual_server))
            }
        }
    }
}
