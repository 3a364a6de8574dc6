/*
 * Feeds the sort header the number of visible servers and the current sort option. A chosen option
 * is written back into sortState, so every reader of that state recomposes.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import net.welvilin.vpn.ng.serializable.FreeVpnServer

internal class SortHeaderItem(
    private val visible: List<FreeVpnServer?>,
    private val sortState: MutableState<String>,
) {
    @Composable
    fun LazyItemScope.Content() {
        UiServerListSortHeader(
            count = visible.size,
            sort = sortState.value,
            options = serverNameSortOptions,
            onSortChange = { option -> sortState.value = option },
            tag = "free-vpn-sort",
        )
    }
}
