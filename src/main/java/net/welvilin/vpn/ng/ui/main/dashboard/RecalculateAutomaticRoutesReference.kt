/*
 * Callable object that forwards each no-argument invocation to the held view model's
 * recalculateAutomaticRoutes.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import net.welvilin.vpn.ng.ui_model.UiModelAppView

private class RecalculateAutomaticRoutesReference(
    private val receiver: UiModelAppView
) : () -> Unit {
    override fun invoke() {
        receiver.recalculateAutomaticRoutes()
    }
}
