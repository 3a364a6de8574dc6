/*
 * Turns a per-node content-type function into an index-based one by reading items[index]; a null
 * type passes through unchanged.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

private class ServerSelectionTypeLookup(
    private val contentType: (SerializableStaticNodeInfo) -> Any?,
    private val items: List<SerializableStaticNodeInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
