/*
 * Chooses the single message the server list shows in place of rows. It checks four cases in
 * order: loading with no catalog, no catalog, an active search, then an empty catalog.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.welvilin.vpn.ng.R

internal class ServerSelectionMessageItem(
    private val loading: Boolean,
    private val hasCatalog: Boolean,
    private val onRetry: () -> Unit,
    private val searching: Boolean,
    private val onQueryChange: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Order matters: the loading message appears only while there is no catalog, and once a
        // catalog exists, an empty search result takes priority over the plain empty message.
        if (loading && !hasCatalog) {
            UiServerListMessage(message = R.string.connection_loading_servers, isLoading = true)
        } else if (!hasCatalog) {
            UiServerListMessage(
                message = R.string.servers_load_failed,
                onAction = onRetry,
            )
        } else if (searching) {
            UiServerListMessage(
                message = R.string.connection_no_servers,
                actionText = R.string.connection_clear_search,
                onAction = remember(onQueryChange) { { onQueryChange("") } },
            )
        } else {
            // The retry action is disabled while a load is still running.
            UiServerListMessage(
                message = R.string.servers_none_available,
                actionEnabled = !loading,
                onAction = onRetry,
            )
        }
    }
}
