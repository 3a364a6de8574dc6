/*
 * Draws the recommended path card at a given index in items, with its one-based rank, its enabled
 * state and a click handler that passes that entry to onSelect.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import net.welvilin.vpn.ng.singleton.ShortestPathEntry

class RecommendedPathIndexedItem(
    private val items: List<ShortestPathEntry>,
    private val isPathEnabled: (ShortestPathEntry) -> Boolean,
    private val accent: Color,
    private val onSelect: (ShortestPathEntry) -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // index must lie within items, or this throws.
        val item = items[index]
        val enabled = isPathEnabled(item)
        UiRecommendedPathCard(
            path = item,
            rank = index + 1,
            isEnabled = enabled,
            accent = accent,
            onClick = remember(onSelect, item) { { onSelect(item) } },
        )
    }
}
