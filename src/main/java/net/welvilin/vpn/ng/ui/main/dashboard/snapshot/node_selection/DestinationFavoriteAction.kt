/*
 * A click handler that turns a destination into its key with destinationKey and reports that key
 * to onFavorite.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.SerializableDestinationHint

internal class DestinationFavoriteAction(
    val onFavorite: (String) -> Unit,
    val destination: SerializableDestinationHint
) : () -> Unit {
    override fun invoke() {
        onFavorite(destinationKey(destination))
    }
}
