/*
 * Turns firewallTestPortFailure into a three-argument function value, passing all arguments
 * through unchanged.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.diagnostics.JourneyReason

private class FirewallPortFailure(
    private val receiver: UiModelAppView,
) : (String, Int, Int) -> JourneyReason? {
    override fun invoke(p1: String, p2: Int, p3: Int): JourneyReason? =
        receiver.firewallTestPortFailure(p1, p2, p3)
}
