/*
 * Collects a lazy-list item composable for the auto_route_no_other text and a RowScope dismiss
 * label.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiRecommendedRouteChoicesSingletons {
    /**
     * Its LazyItemScope receiver lets it serve directly as a lazy list item's content, styled with
     * the theme's bodyMedium at composition time.
     */
    internal val noOtherRouteItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            stringResource(R.string.auto_route_no_other),
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * Shows the dismiss string in a row-content slot; built once, so callers share one lambda
     * instance.
     */
    internal val dismissLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.dismiss))
    }
}
