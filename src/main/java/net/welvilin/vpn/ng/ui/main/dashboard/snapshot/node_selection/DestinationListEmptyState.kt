/*
 * Shows the placeholder content of the destination list. It picks a status message from the
 * loading flag and the destination list, and adds a retry button when loading has finished and no
 * destinations arrived.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableDestinationHint

internal class DestinationListEmptyState(
    val loading: Boolean,
    val destinations: List<SerializableDestinationHint>,
    val onRetry: () -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Loading with no data shows the loading text. A non-empty destinations list selects the
        // no-results text whether or not loading is set. Otherwise the no-destinations text is
        // shown.
        Text(
            stringResource(
                if (loading && destinations.isEmpty()) R.string.workflow_regions_loading
                else if (destinations.isNotEmpty()) R.string.workflow_no_region_results
                else R.string.connection_no_destinations
            ),
            modifier = Modifier.padding(16.dp)
        )
        // Retry appears only in the no-destinations case, never while loading or when destinations
        // exist.
        if (destinations.isEmpty() && !loading) {
            TextButton(onClick = onRetry) {
                Text(stringResource(R.string.connection_retry))
            }
        }
    }
}
