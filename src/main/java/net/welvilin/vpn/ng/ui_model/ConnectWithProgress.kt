/*
 * Publishes the CONNECTING phase before connectAndAwait suspends, so observers see it throughout
 * the wait.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.tunnel.ConnectionChangePhase
import net.welvilin.vpn.ng.tunnel.ConnectionChangeProgress

internal suspend fun connectWithProgress(view: UiModelAppView): Pair<Boolean, String> {
    view._connectionProgress.value = ConnectionChangeProgress(phase = ConnectionChangePhase.CONNECTING)
    return view.connectAndAwait()
}
