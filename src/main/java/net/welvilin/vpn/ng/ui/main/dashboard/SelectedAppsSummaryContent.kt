/*
 * Composable wrapper that renders UiSelectedAppsSummary for the snapshot configuration it was
 * given when constructed.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.runtime.Composable
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

private class SelectedAppsSummaryContent(
    private val config: SerializableSnapshotConfig
) {
    @Composable
    operator fun invoke() {
        UiSelectedAppsSummary(config)
    }
}
