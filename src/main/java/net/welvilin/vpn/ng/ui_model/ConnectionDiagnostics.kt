/*
 * Forwards public IP fetches to a diagnostic probe, passing the caller's callback through
 * unchanged.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.diagnostics.AndroidDiagnosticProbe
import net.welvilin.vpn.ng.publicip.PublicIpResult

internal class ConnectionDiagnostics(
    private val probe: AndroidDiagnosticProbe,
) {
    suspend fun fetch(
        snapshotSet: () -> Unit,
    ): PublicIpResult = probe.fetch(snapshotSet)
}
