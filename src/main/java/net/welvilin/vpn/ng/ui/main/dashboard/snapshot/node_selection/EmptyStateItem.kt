/*
 * Picks the single message shown in place of the server list from the load, failure and search
 * state, and wires its button to a retry or to clearing filters. Filters are cleared through the
 * shared country state and the search callback.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.FreeVpnServer

internal class EmptyStateItem(
    private val loading: Boolean,
    private val failed: Boolean,
    private val servers: List<FreeVpnServer?>,
    private val onRetry: (() -> Unit),
    private val searching: Boolean,
    private val countryState: MutableState<String?>,
    private val onSearch: Function1<String?, Unit>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // Branches are checked in order, so loading=true with failed=true still shows only the
        // spinner. Because servers is the list checked here, an empty result offers retry even
        // while searching.
        when {
            loading ->
                UiServerListMessage(
                    message = R.string.connection_loading_servers,
                    isLoading = true,
                )

            failed || servers.isEmpty() ->
                UiServerListMessage(
                    message = if (failed) R.string.free_vpn_list_failed else R.string.free_vpn_list_empty,
                    actionText = R.string.connection_retry,
                    actionTag = "free-vpn-retry",
                    onAction = onRetry,
                )

            // Resets the country to null and the search text to an empty string, so both filters
            // lift together.
            searching ->
                UiServerListMessage(
                    message = R.string.connection_no_servers,
                    actionText = R.string.connection_clear_search,
                    actionTag = "free-vpn-clear",
                    onAction = {
                        countryState.value = null
                        onSearch.invoke("")
                    },
                )

            else ->
                UiServerListMessage(
                    message = R.string.free_vpn_list_empty,
                    actionText = R.string.connection_all_countries,
                    onAction = { countryState.value = null },
                )
        }
    }
}
