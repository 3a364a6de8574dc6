package net.welvilin.vpn.ng.tunnel

import java.io.IOException

/**
 * Ends a free VPN session; failure says why, for the message and the diagnostic reason.
 */
internal class OpenVpnConnectionException(
    val failure: OpenVpnFailure,
) : IOException("OpenVPN connection failed: $failure")
