/*
 * Draws the header row of a lazy server list, showing how many servers are in the filtered list
 * and a button that opens a sort menu. The caller owns all the state: `showSort` is set to true by
 * the button and false when the menu is dismissed, and `sortRevision` is only passed on to the
 * menu content. The sort label and menu content are built by `SortLabel` and `SortMenuContent`,
 * and each result is then applied to the scope it is placed in.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import kotlin.Pair

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

/**
 * Runs as an item inside a lazy list, so it must be called from a `LazyItemScope`; the current
 * `sort` key is read here but never changed, since changes go out through `onSortChange`.
 */
@Composable
@Suppress("LongParameterList")
fun LazyItemScope.UiServerSelectionContentSortItem(
    filtered: List<SerializableStaticNodeInfo>,
    accent: Color,
    showSort: MutableState<Boolean>,
    sortOptions: List<Pair<String, Int>>,
    sort: String,
    onSortChange: (String) -> Unit,
    sortRevision: MutableIntState,
) {
    // The padding values are fixed dp literals, which is why the magic-number warning is
    // suppressed.
    @Suppress("MagicNumber")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 20.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the count take all leftover width, which pushes the sort controls to the
        // end of the row; an empty list shows a count of 0.
        Text(
            stringResource(R.string.servers_count, filtered.size),
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The Box wraps both the button and the menu so the DropdownMenu opens anchored to the
        // button.
        Box(contentAlignment = Alignment.TopStart) {
            TextButton(
                onClick = { showSort.value = true },
                modifier = Modifier.testTag("server-sort"),
                colors = ButtonDefaults.textButtonColors(
                    contentColor = accent,
                ),
            ) {
                // `SortLabel` returns a function that is then called with the button's content
                // `RowScope` (`this`).
                SortLabel(
                    sortOptions = sortOptions,
                    sort = sort,
                )(this)
            }
            DropdownMenu(
                expanded = showSort.value,
                onDismissRequest = { showSort.value = false },
            ) {
                // Likewise applied to the menu's column scope; it receives `showSort` so the menu
                // content can change whether the menu stays open.
                SortMenuContent(
                    sortOptions = sortOptions,
                    onSortChange = onSortChange,
                    sortRevision = sortRevision,
                    showSort = showSort,
                    sort = sort,
                    accent = accent,
                )(this)
            }
        }
    }
}
