/*
 * Bundles network availability, captive-portal presence and tunnel status into one value.
 */
package net.welvilin.vpn.ng.diagnostics

import net.welvilin.vpn.ng.tunnel.TunnelStatus

data class DiagnosticContext(
    val hasNetwork: Boolean,
    val captivePortal: Boolean,
    val vpn: TunnelStatus,
)
