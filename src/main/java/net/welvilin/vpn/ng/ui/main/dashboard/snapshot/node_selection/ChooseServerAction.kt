/*
 * Wraps a server choice as a no-argument action that hands the stored server, possibly null, to
 * choose.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.FreeVpnServer

internal class ChooseServerAction(
    private val choose: ((FreeVpnServer?) -> Unit),
    private val server: FreeVpnServer?,
) : Function0<Unit> {
    override operator fun invoke() {
        choose.invoke(server)
    }
}
