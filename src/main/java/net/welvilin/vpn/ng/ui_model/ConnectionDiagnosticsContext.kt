/*
 * Wraps an AndroidDiagnosticProbe as a function from tunnel status to diagnostic context, passing
 * each call to contextFor.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.diagnostics.AndroidDiagnosticProbe
import net.welvilin.vpn.ng.diagnostics.DiagnosticContext
import net.welvilin.vpn.ng.tunnel.TunnelStatus

private class ConnectionDiagnosticsContext(
    private val receiver: AndroidDiagnosticProbe,
) : (TunnelStatus) -> DiagnosticContext {
    override fun invoke(p1: TunnelStatus): DiagnosticContext = receiver.contextFor(p1)
}
