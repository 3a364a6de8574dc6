/*
 * Builds the content of one server row in a lazy list. For a given index it looks up the node,
 * works out whether the row is selected, available, badged and a favorite, and hands these flags
 * and the click callbacks to ConnectionServerRow. An instance is used as the item-content lambda,
 * so every index it receives must lie within items.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

internal class ConnectionServerItemContent(
    private val items: List<SerializableStaticNodeInfo>,
    private val current: SerializableStaticNodeInfo?,
    private val selectionEnabled: Boolean,
    private val serverEnabled: (SerializableStaticNodeInfo) -> Boolean,
    private val excludedServerId: Int?,
    private val choose: (SerializableStaticNodeInfo) -> Unit,
    private val favoriteIds: Set<Int>,
    private val onFavorite: ((SerializableStaticNodeInfo) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val node = items[index]
        // An "Auto" selection never marks a concrete server as selected.
        val selected = current != null && current.location != "Auto" && current.sid == node.sid
        // A row is available only if selection is on, the predicate accepts the node and the node
        // is not the excluded one. For example, with excludedServerId 7, node 7 is unavailable but
        // gets the badge.
        val available =
            selectionEnabled && serverEnabled(node) && (excludedServerId == null || node.sid != excludedServerId)
        val onClick: () -> Unit = { choose(node) }
        val badge = excludedServerId != null && node.sid == excludedServerId
        val isFavorite = node.sid in favoriteIds
        // When onFavorite is null, the row gets no favorite click handler.
        val onFavoriteClick: (() -> Unit)? = onFavorite?.let { action -> { action(node) } }
        ConnectionServerRow(
            node,
            selected,
            available,
            onClick,
            badge,
            isFavorite,
            onFavoriteClick,
        )
    }
}
