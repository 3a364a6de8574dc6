/*
 * Draws one row of a lazy list of route candidates as a full-width outlined card, reading the
 * candidate from the held list by index. The row's current-route flag and isSelectable decide
 * whether the card is enabled, which colors it uses when disabled and what the content shows. Only
 * an enabled card passes its candidate to onReview.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import net.welvilin.vpn.ng.singleton.ShortestPathEntry
import net.welvilin.vpn.ng.tunnel.AutomaticRoutes

internal class ItemContentLambda(
    private val items: List<ShortestPathEntry>,
    private val isSelectable: (ShortestPathEntry) -> Boolean,
    private val onReview: (ShortestPathEntry) -> Unit,
    private val routes: AutomaticRoutes?,
) {
    @Composable
    operator fun invoke(
        lazyItemScope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, because the list is read directly and an out-of-range
        // index throws.
        val candidate = items[index]
        val isCurrentRoute = isCurrent(routes, candidate)
        // The current route is never reviewable, even when isSelectable accepts it, while a
        // selectable candidate that is not current gets canReview true.
        val canReview = !isCurrentRoute && isSelectable(candidate)

        OutlinedCard(
            onClick = { if (canReview) onReview(candidate) },
            modifier =
                Modifier
                    .fillMaxWidth()
                    .testTag("recommended-route-${candidate.pathSidPrimary}-${candidate.pathSidSecondary}"),
            enabled = canReview,
            // The current route is shown disabled, so its highlight lives in the disabled colors
            colors =
                CardDefaults.outlinedCardColors(
                    disabledContainerColor =
                        if (isCurrentRoute) {
                            MaterialTheme.colorScheme.secondaryContainer
                        } else {
                            // A disabled candidate that is not current falls back to the plain
                            // surface, so only the current route stands out.
                            MaterialTheme.colorScheme.surface
                        },
                    disabledContentColor =
                        if (isCurrentRoute) {
                            MaterialTheme.colorScheme.onSecondaryContainer
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        },
                ),
            content = {
                RecommendedRouteContent(
                    isCurrent = isCurrentRoute,
                    candidate = candidate,
                    canReview = canReview,
                )
            },
        )
    }
}
