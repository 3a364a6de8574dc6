/*
 * Protocol and port pair that names one endpoint to probe.
 */
package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol

data class ProbeEndpoint(val protocol: WelvilinTunnelServerProtocol, val port: Int)
