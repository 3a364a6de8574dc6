/*
 * Turns a per-node content-type function into a lookup by index that reads items[x] directly, so x
 * must be within the list's bounds.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

private class ItemContentTypeAt(
    private val contentType: (SerializableStaticNodeInfo) -> Any?,
    private val items: List<SerializableStaticNodeInfo>,
) : Function1<Int, Any?> {
    override operator fun invoke(x: Int): Any? = contentType(items[x])
}
