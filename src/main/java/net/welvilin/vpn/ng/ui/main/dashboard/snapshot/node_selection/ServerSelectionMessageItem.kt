package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.welvilin.vpn.ng.R

/**
 * Chooses the message shown in place of the server list from the loading, catalog and search
 * state.
 */
internal class ServerSelectionMessageItem(
    private val loading: Boolean,
    private val hasCatalog: Boolean,
    private val onRetry: () -> Unit,
    private val searching: Boolean,
    private val onQueryChange: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Checked before the failure branch, so a load still running with no catalog shows
        // progress instead of an error.
        if (loading && !hasCatalog) {
            UiServerListMessage(messageRes = R.string.connection_loading_servers, busy = true)
        } else if (!hasCatalog) {
            UiServerListMessage(
                messageRes = R.string.servers_load_failed,
                onRetry = onRetry,
            )
        } else if (searching) {
            UiServerListMessage(
                messageRes = R.string.connection_no_servers,
                actionLabelRes = R.string.connection_clear_search,
                onRetry = remember(onQueryChange) { { onQueryChange("") } },
            )
        } else {
            UiServerListMessage(
                messageRes = R.string.servers_none_available,
                showRetry = !loading,
                onRetry = onRetry,
            )
        }
    }
}
