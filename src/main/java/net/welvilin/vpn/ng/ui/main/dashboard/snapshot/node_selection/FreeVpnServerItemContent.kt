/*
 * Renders the list row at a given index, marking whether it is the selected server and disabling
 * it while loading or when not enabled.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import net.welvilin.vpn.ng.serializable.FreeVpnServer

private class FreeVpnServerItemContent(
    private val items: List<FreeVpnServer>,
    private val selectedServer: FreeVpnServer?,
    private val enabled: Boolean,
    private val loading: Boolean,
    private val choose: (FreeVpnServer) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val server = items[index]
        // This compares with FreeVpnServer equality, so a null selectedServer selects no row.
        val isSelected = server == selectedServer
        val isEnabled = enabled && !loading
        // The click lambda is remembered per choose and server, so recomposition hands the row the
        // same lambda until either one changes.
        val onClick = remember(choose, server) {
            {
                choose(server)
            }
        }
        FreeVpnServerRow(
            server,
            isSelected,
            isEnabled,
            onClick,
        )
    }
}
