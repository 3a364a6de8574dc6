package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.singleton.ShortestPathEntry
import net.welvilin.vpn.ng.tunnel.AutomaticRoutes

/**
 * Lists the measured routes of [routes] so another one can be opened for review. The route in use
 * stays listed but cannot be picked.
 */
@Composable
internal fun UiRecommendedRouteChoices(
    routes: AutomaticRoutes,
    isPathSelectable: (ShortestPathEntry) -> Boolean,
    onSelectPath: (ShortestPathEntry) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val paths = routes.paths
    val itemContent = ItemContentLambda(paths, isPathSelectable, onSelectPath, routes)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = stringResource(R.string.auto_route_choices_title),
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = stringResource(R.string.auto_route_choices_help),
            style = MaterialTheme.typography.bodyMedium,
        )
        LazyColumn(
            modifier = Modifier.weight(1f, fill = false),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Only the current route, or none at all, leaves nothing else to choose.
            if (paths.all { isCurrent(routes, it) }) {
                item(content = UiRecommendedRouteChoicesSingletons.noOtherRouteItem)
            }
            items(
                count = paths.size,
                contentType = ItemContentTypeLambda({ "route" }, paths),
            ) { index -> itemContent(this, index) }
        }
        TextButton(
            onClick = onDismiss,
            modifier = Modifier.align(Alignment.End),
            content = UiRecommendedRouteChoicesSingletons.dismissLabel,
        )
    }
}

/**
 * A path is the current route when it runs through the servers the routes resolved to. Without
 * routes nothing is current.
 */
internal fun isCurrent(routes: AutomaticRoutes?, candidate: ShortestPathEntry): Boolean =
    routes != null &&
        candidate.pathSidPrimary == routes.primaryServer.sid &&
        candidate.pathSidSecondary == (routes.secondaryServer?.sid ?: -1)

/**
 * Body of one route card: the hops, the expected latency and, when it cannot be picked, why.
 */
@Composable
internal fun RecommendedRouteContent(
    isCurrent: Boolean,
    candidate: ShortestPathEntry,
    canReview: Boolean,
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        if (isCurrent) {
            Text(
                text = stringResource(R.string.auto_route_current_choice),
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Text(
            text = candidate.path,
            style = MaterialTheme.typography.titleSmall,
        )
        Text(
            text = stringResource(R.string.auto_route_estimate) + " · " +
                stringResource(R.string.path_picker_milliseconds, candidate.expectedRttavg),
            style = MaterialTheme.typography.bodySmall,
        )
        // The current route explains itself through its label; any other route that cannot be
        // picked has dropped out of the latest results.
        if (!isCurrent && !canReview) {
            Text(
                text = stringResource(R.string.auto_route_choice_unavailable),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
