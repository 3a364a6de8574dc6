/*
 * Holds fetchFreeVpnServers as a suspend function value that returns the free server list.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import net.welvilin.vpn.ng.serializable.FreeVpnServer
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection.fetchFreeVpnServers

val connectionSetupServerFetcher: suspend () -> List<FreeVpnServer> = ::fetchFreeVpnServers
