/*
 * Turns a per-server key function into an index-based one; an index outside items makes the lookup
 * throw.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

internal class UiServerSelectionItemKey(
    private val key: (SerializableStaticNodeInfo) -> Any,
    private val items: List<SerializableStaticNodeInfo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
