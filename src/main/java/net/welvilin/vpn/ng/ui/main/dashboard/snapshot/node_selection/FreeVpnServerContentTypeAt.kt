/*
 * Turns a per-server content-type function into an index lookup over a fixed server list;
 * out-of-range indexes throw.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.FreeVpnServer

private class FreeVpnServerContentTypeAt(
    private val contentType: (FreeVpnServer) -> Any?,
    private val items: List<FreeVpnServer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
