/*
 * Click handler that clears menuId, so no snapshot's menu is marked open.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.runtime.MutableState

internal class MenuCloseClick(
    private val menuId: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menuId.value = null
    }
}
