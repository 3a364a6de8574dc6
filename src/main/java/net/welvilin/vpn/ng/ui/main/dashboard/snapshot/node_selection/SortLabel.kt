/*
 * Composable row content that shows the label of the current sort key, followed by a drop-down
 * arrow icon with no content description.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

class SortLabel(
    private val sortOptions: List<Pair<String, Int>>,
    private val sort: String,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Finds the string resource paired with sort; if no pair has that key, the name label is
        // used, so an unrecognised key still shows servers_sort_name.
        val sortLabel = sortOptions.firstOrNull { (v, _) -> v == sort }?.second
            ?: R.string.servers_sort_name
        Text(stringResource(sortLabel))
        Icon(imageVector = Icons.Default.ArrowDropDown, contentDescription = null)
    }
}
