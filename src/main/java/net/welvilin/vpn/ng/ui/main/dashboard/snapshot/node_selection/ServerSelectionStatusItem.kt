/*
 * Lays out the status block of the server list, picking one of four states from the loading,
 * catalog and search flags. Without a catalog it shows a spinner while loading, or a failure
 * message with retry once loading has stopped. With a catalog it shows an empty-state message:
 * during a search the button clears the query, otherwise it offers a refresh. All values are fixed
 * when the object is built, so a change of state needs a new instance.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

private class ServerSelectionStatusItem(
    private val loading: Boolean,
    private val hasCatalog: Boolean,
    private val onRetry: () -> Unit,
    private val searching: Boolean,
    private val onQueryChange: (String) -> Unit,
    private val accent: Color,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope) {
        Column(
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The spinner appears only when loading is true and there is no catalog. If a catalog
            // already exists, a reload keeps showing its message instead. For example,
            // loading=true with hasCatalog=true falls into this branch.
            if (!loading || hasCatalog) {
                if (hasCatalog) {
                    val resource =
                        if (searching) {
                            R.string.connection_no_servers
                        } else {
                            R.string.servers_none_available
                        }
                    Text(
                        text = stringResource(resource),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    if (searching) {
                        // Clearing the query brings back the full list.
                        TextButton(
                            onClick = { onQueryChange("") },
                            content = { Text(stringResource(R.string.clear_search)) },
                        )
                    } else {
                        // Refresh is greyed out while a reload runs with a catalog already
                        // present.
                        TextButton(
                            onClick = onRetry,
                            enabled = !loading,
                            content = { Text(stringResource(R.string.refresh)) },
                        )
                    }
                } else {
                    // This branch is reached only when loading is false and there is no catalog,
                    // so it is treated as a failed load.
                    Text(
                        text = stringResource(R.string.servers_load_failed),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The retry button needs no enabled flag, because loading is always false on
                    // this branch.
                    TextButton(
                        onClick = onRetry,
                        content = { Text(stringResource(R.string.retry)) },
                    )
                }
            } else {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = accent,
                        strokeWidth = 2.dp,
                    )
                    Text(
                        text = stringResource(R.string.connection_loading_servers),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
