/*
 * Suspends until the tunnel status reports inactive, then recovers the ended guest session. If the
 * tunnel is already inactive, recovery runs at once.
 */
package net.welvilin.vpn.ng.ui_model

import kotlinx.coroutines.flow.first
import net.welvilin.vpn.ng.ui_service.GuestSessionEnd

internal class RecoverEndedGuestSession(
    private val view: UiModelAppView,
    private val end: GuestSessionEnd,
) {
    suspend operator fun invoke() {
        view.app.tunnelConnection.status.first { !it.isActive }
        view.recoverEndedGuestSession(end)
    }
}
