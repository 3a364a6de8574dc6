/*
 * Shows the static relay list with sort chips, a count line and one row per node with its RTT.
 * Nodes come from the view model's staticNodeList and the sort key from nodeListOptions.
 * filterAndSortServers orders them, and the result is recomputed when the nodes, the sort or the
 * locale change. Tapping a chip saves a new key through saveNodeListOptions, and the flow's next
 * value re-sorts the list. On entry, loadStaticNodes is asked to rebuild the nodes.
 */
package net.welvilin.vpn.ng.ui.main.nodes

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.filterAndSortServers
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.hasMeasuredPing
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/** The four sort choices, each a field with a direction, and the label shown for it. */
private val relaySortOptions = listOf(
    RelaySortField.LOCATION to RelaySortOrder.ASCENDING to R.string.servers_sort_name,
    RelaySortField.LOCATION to RelaySortOrder.DESCENDING to R.string.servers_sort_name_desc,
    RelaySortField.RTT to RelaySortOrder.ASCENDING to R.string.servers_sort_ping,
    RelaySortField.RTT to RelaySortOrder.DESCENDING to R.string.servers_sort_ping_desc,
)

/**
 * The view model keeps the sort as one key such as "RTT_ASC" or "LOCATION_DESC", shared with the
 * server pickers.
 */
private fun sortKey(field: RelaySortField, order: RelaySortOrder): String =
    field.name + if (order == RelaySortOrder.ASCENDING) "_ASC" else "_DESC"

/**
 * Relay list: the static nodes with their measured RTT, sorted by location or RTT in either
 * direction. Nodes not measured yet show as measuring and, under an RTT sort, come last.
 */
@Composable
fun UiMainNodesScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    modifier: Modifier = Modifier,
) {
    val nodes by viewModel.staticNodeList.collectAsState()
    val options by viewModel.nodeListOptions.collectAsState()
    // Passed to filterAndSortServers and used as a remember key, so a locale change re-sorts the
    // list.
    val locale = LocalConfiguration.current.locales[0]
    // The query is always empty and pbeOnly false, so a stored search never filters this screen;
    // only options.sort is a key.
    val sorted = remember(nodes, options.sort, locale) {
        filterAndSortServers(nodes, query = "", sort = options.sort, pbeOnly = false, locale = locale)
    }

    // Rebuilds the list from the static nodes so the latest RTT measurements show.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so the load runs once when the screen enters composition, not on each
        // recomposition.
        viewModel.loadStaticNodes()
    }

    Column(modifier = modifier.fillMaxSize()) {
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each option is a pair of a field-order pair and a label, because to groups from the
            // left, so sort.first is the field and sort.second the order.
            relaySortOptions.forEach { (sort, label) ->
                val key = sortKey(sort.first, sort.second)
                FilterChip(
                    selected = options.sort == key,
                    onClick = { viewModel.saveNodeListOptions(options.query, key) },
                    label = { Text(stringResource(label)) },
                )
            }
        }
        // E.g. twelve nodes pass twelve as the format argument; an empty list still shows its
        // count of zero.
        Text(
            text = stringResource(R.string.servers_count, sorted.size),
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        if (sorted.isEmpty()) {
            Text(
                text = stringResource(R.string.servers_none_available),
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // weight(1f) gives the list the height left under the chips and count, so it scrolls
        // inside that space.
        LazyColumn(modifier = Modifier.weight(1f)) {
            items(sorted) { node ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The weighted location takes the free width and pushes the RTT text to the
                    // row's end.
                    Text(
                        text = node.location,
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // Unmeasured nodes show the pending text in the muted color instead of an
                    // rttAvg number.
                    Text(
                        text = if (node.hasMeasuredPing) {
                            stringResource(R.string.path_picker_milliseconds, node.rttAvg)
                        } else {
                            stringResource(R.string.servers_ping_pending)
                        },
                        fontWeight = FontWeight.SemiBold,
                        color = if (node.hasMeasuredPing) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Drawn after every row, the last included, with outlineVariant at 0.5 alpha.
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            }
        }
    }
}
