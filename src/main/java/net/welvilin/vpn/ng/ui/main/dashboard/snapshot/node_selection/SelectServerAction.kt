/*
 * A no-argument function object that, when invoked, reports this server's sid to the selection
 * callback.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

class SelectServerAction(
    private val onSelect: (Int) -> Unit,
    private val server: SerializableStaticNodeInfo,
) : () -> Unit {
    override fun invoke() {
        onSelect(server.sid)
    }
}
