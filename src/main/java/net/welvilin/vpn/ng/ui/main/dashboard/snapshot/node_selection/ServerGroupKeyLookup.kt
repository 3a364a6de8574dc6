/*
 * Turns a per-node key function into an index-based one by reading items[index]; an out-of-range
 * index throws.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

private class ServerGroupKeyLookup(
    private val key: (SerializableStaticNodeInfo) -> Any,
    private val items: List<SerializableStaticNodeInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
