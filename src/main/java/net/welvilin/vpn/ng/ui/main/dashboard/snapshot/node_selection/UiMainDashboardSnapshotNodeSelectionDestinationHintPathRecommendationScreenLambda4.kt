/*
 * Packages the inputs of the recommendation list into an object that serves as a LazyListScope
 * content lambda. Invoking it forwards every stored value, with the scope last, to
 * recommendationLazyList, and it computes nothing itself.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color

import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.singleton.ShortestPathEntry

/**
 * Every value is captured when the object is built. Later invocations therefore render those same
 * values, and different paths or state need a new instance.
 */
class UiMainDashboardSnapshotNodeSelectionDestinationHintPathRecommendationScreenLambda4(
    private val flag: Boolean,
    private val paths: List<ShortestPathEntry>,
    private val mode: SerializableSnapshotNodeMode?,
    private val accent: Color,
    private val destination: String,
    private val colors: ColorScheme,
    private val onRetry: () -> Unit,
    private val onPathSelected: (Any) -> Unit,
    private val onNodeSelected: (Any) -> Unit,
) : (LazyListScope) -> Unit {
    override operator fun invoke(scope: LazyListScope) {
        recommendationLazyList(
            flag,
            paths,
            mode,
            accent,
            destination,
            colors,
            onRetry,
            onPathSelected,
            onNodeSelected,
            scope,
        )
    }
}
