/*
 * Maps a list index to the content type of the item at that index, which must lie within items.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import net.welvilin.vpn.ng.singleton.ShortestPathEntry

internal class ItemContentTypeLambda(
    private val contentType: (ShortestPathEntry) -> Any?,
    private val items: List<ShortestPathEntry>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return this.contentType(items[index])
    }
}
