/*
 * Exposes fetchFreeVpnServers as a suspend function object, for passing as a loader.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.FreeVpnServer

internal object FetchFreeVpnServersRef : suspend () -> List<FreeVpnServer?> {
    override suspend operator fun invoke(): List<FreeVpnServer?> = fetchFreeVpnServers()
}
