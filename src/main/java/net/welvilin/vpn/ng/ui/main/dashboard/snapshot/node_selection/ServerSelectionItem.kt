/*
 * Renders one row of the server selection list by index and marks the node whose sid matches
 * current as selected. Its enabled, excluded and favorite flags come from the constructor state.
 * It passes these flags and remembered click lambdas to ConnectionServerRow.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

private class ServerSelectionItem(
    private val items: List<SerializableStaticNodeInfo>,
    private val current: SerializableStaticNodeInfo?,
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
        // When current's location is "Auto", no row is selected even if its sid matches, and a
        // null current selects nothing.
        val isAuto = current?.location == "Auto"
        val isSelected = !isAuto && current?.sid == info.sid
        // An excluded node is disabled here and is also flagged separately through isExcluded
        // below.
        val isEnabled = selectionEnabled &&
            serverEnabled(info) &&
            (excludedServerId == null || info.sid != excludedServerId)
        // Keyed on choose and info, so a row keeps the same lambda across recompositions until one
        // of them changes.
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
            selected = isSelected,
            enabled = isEnabled,
            onClick = onConnect,
            excluded = isExcluded,
            isFavorite = isFavorite,
            onToggleFavorite = onFav,
        )
    }
}
