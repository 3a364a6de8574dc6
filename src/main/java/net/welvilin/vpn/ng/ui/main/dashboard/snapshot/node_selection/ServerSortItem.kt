/*
 * Renders the sort header for the filtered server list, showing how many servers it holds and
 * which sort is chosen.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

@Composable
internal fun LazyItemScope.ServerSortItem(
    filtered: List<SerializableStaticNodeInfo>,
    sort: String,
    sortOptions: List<Pair<String, Int>>,
    onSortChange: (String) -> Unit,
    sortRevision: MutableIntState,
) {
    // Each sort change first goes to the caller and then raises sortRevision, for example from 3
    // to 4. Anything that reads the counter therefore sees a new value on every change, apart from
    // the sort string itself.
    UiServerListSortHeader(
        count = filtered.size,
        sort = sort,
        options = sortOptions,
        onSortChange = {
            onSortChange(it)
            sortRevision.intValue = sortRevision.intValue + 1
        },
        tag = "server-sort",
    )
}
