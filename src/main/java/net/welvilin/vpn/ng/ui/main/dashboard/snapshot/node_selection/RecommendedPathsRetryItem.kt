/*
 * Shows the path-calculation status in its calculating state, forwarding the retry callback and
 * accent color unchanged to PathCalculationStatus.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

@Composable
fun LazyItemScope.RecommendedPathsRetryItem(
    onRetry: () -> Unit,
    accent: Color,
) = PathCalculationStatus(
    isCalculating = true,
    onRetry = onRetry,
    accent = accent,
)
