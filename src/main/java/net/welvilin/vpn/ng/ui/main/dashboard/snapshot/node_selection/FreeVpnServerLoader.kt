/*
 * Holds a suspend server source and calls it again each time load runs within a coroutine scope.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import kotlinx.coroutines.CoroutineScope
import net.welvilin.vpn.ng.serializable.FreeVpnServer

internal class FreeVpnServerLoader(
    private val loadServers: suspend () -> List<FreeVpnServer?>,
) {
    suspend fun CoroutineScope.load(): List<FreeVpnServer?> = loadServers.invoke()
}
