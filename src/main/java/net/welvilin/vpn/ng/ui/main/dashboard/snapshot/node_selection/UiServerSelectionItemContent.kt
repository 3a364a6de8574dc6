/*
 * Draws one server row in a lazy list: the object is itself the item content, so the list calls it
 * with an index. It reads the server at that index from items. It then works out the enabled,
 * excluded and favorite flags from the constructor state and passes them to ConnectionServerRow.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

internal class UiServerSelectionItemContent(
    private val items: List<SerializableStaticNodeInfo>,
    private val selectionEnabled: Boolean,
    private val serverEnabled: (SerializableStaticNodeInfo) -> Boolean,
    private val excludedServerId: Int?,
    private val choose: (SerializableStaticNodeInfo) -> Unit,
    private val favoriteIds: Set<Int>,
    private val onFavorite: ((SerializableStaticNodeInfo) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val server = items[index]
        // A row is selectable only when selection is allowed and it is not the excluded server.
        val enabled = selectionEnabled &&
            serverEnabled(server) &&
            (excludedServerId == null || server.sid != excludedServerId)
        // Keying remember on choose and server keeps the same click lambda across recompositions
        // until either one changes.
        val onClick = remember(choose, server) { { choose(server) } }
        val excluded = excludedServerId != null && server.sid == excludedServerId
        val favorite = favoriteIds.contains(server.sid)
        // When onFavorite is null, the row gets no favorite toggle.
        val favoriteAction = onFavorite?.let { favoriteCallback ->
            remember(favoriteCallback, server) { { favoriteCallback(server) } }
        }

        ConnectionServerRow(
            server = server,
            selected = false,
            enabled = enabled,
            onClick = onClick,
            excluded = excluded,
            isFavorite = favorite,
            onToggleFavorite = favoriteAction,
        )
    }
}
