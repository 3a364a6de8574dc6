/*
 * The headline of a destination row, which shows the destination's location string as plain text
 * with no formatting or fallback.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import net.welvilin.vpn.ng.serializable.SerializableDestinationHint

internal class DestinationItemHeadline(
    val destination: SerializableDestinationHint
) {
    @Composable
    operator fun invoke() {
        Text(destination.location)
    }
}
