/*
 * The click handler for picking a destination: it closes the search first, then passes the
 * destination to onSelected.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.SerializableDestinationHint

internal class DestinationSelectAction(
    val closeSearch: () -> Unit,
    val onSelected: (SerializableDestinationHint) -> Unit,
    val destination: SerializableDestinationHint
) : () -> Unit {
    override fun invoke() {
        closeSearch()
        onSelected(destination)
    }
}
