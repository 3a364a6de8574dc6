/*
 * Renders one row of a server group list by index. It reads the node at that index and derives its
 * enabled, excluded and favorite flags from the constructor state. It then passes these flags and
 * remembered click lambdas to ConnectionServerRow, and rows here are never marked selected.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

private class ServerGroupItem(
    private val items: List<SerializableStaticNodeInfo>,
    private val selectionEnabled: Boolean,
    private val serverEnabled: (SerializableStaticNodeInfo) -> Boolean,
    private val excludedServerId: Int?,
    private val choose: (SerializableStaticNodeInfo) -> Unit,
    private val favoriteIds: Set<Int>,
    private val onFavorite: ((SerializableStaticNodeInfo) -> Unit)?,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val info = items[index]
        // Enabled only when selection is on, serverEnabled accepts the node and its sid differs
        // from excludedServerId; e.g. excludedServerId 7 disables sid 7.
        val isEnabled = selectionEnabled &&
            serverEnabled(info) &&
            (excludedServerId == null || info.sid != excludedServerId)
        val onConnect = remember(choose, info) {
            { choose(info) }
        }
        val isExcluded = excludedServerId != null && info.sid == excludedServerId
        val isFavorite = favoriteIds.contains(info.sid)
        val onFav = onFavorite?.let { fav ->
            remember(fav, info) {
                { fav(info) }
            }
        }
        ConnectionServerRow(
            server = info,
            selected = false,
            enabled = isEnabled,
            onClick = onConnect,
            excluded = isExcluded,
            isFavorite = isFavorite,
            onToggleFavorite = onFav,
        )
    }
}
