/*
 * Lists connection progress stages, each with a message resource. retrying is set for the
 * reconnect, network and interface retry stages and is false for the rest.
 */
package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.R

enum class OpenVpnProgress(
    val message: Int,
    val retrying: Boolean = false,
) {
    CONTACTING(R.string.openvpn_contacting),
    NEGOTIATING(R.string.openvpn_negotiating),
    CONFIGURING(R.string.openvpn_configuring),
    RECONNECTING(R.string.openvpn_reconnecting, retrying = true),
    NETWORK_RETRY(R.string.openvpn_network_retry, retrying = true),
    INTERFACE_RETRY(R.string.openvpn_interface_retry, retrying = true),
    ENDING(R.string.disconnecting),
}
