/*
 * Composable menu content that lists one dropdown item per sort option and marks the active option
 * with a check tinted in the accent colour. Clicking an item passes its key to onSortChange,
 * increments the shared sort revision counter and closes the menu by setting the shared visibility
 * flag to false.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource

class SortMenuContent(
    private val sortOptions: List<Pair<String, Int>>,
    private val onSortChange: (String) -> Unit,
    private var sortRevision: MutableIntState,
    private var showSort: MutableState<Boolean>,
    private val sort: String,
    private val accent: Color,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Each pair is a sort key and its string resource, listed in the given order. The check
        // appears only where the key equals sort, so duplicate keys would all be checked.
        sortOptions.forEach { (sortOption, sortLabel) ->
            DropdownMenuItem(
                text = { Text(stringResource(sortLabel)) },
                onClick = {
                    onSortChange(sortOption)
                    sortRevision.intValue++
                    showSort.value = false
                },
                trailingIcon = {
                    if (sortOption == sort) Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                        tint = accent,
                    )
                },
            )
        }
    }
}
