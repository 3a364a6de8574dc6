/*
 * Renders the current-server block: an accent-coloured label followed by that server's row, marked
 * as selected. Clicking the row calls choose again with that same server.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.FreeVpnServer

internal class SelectedServerItem(
    private val accent: Color,
    private val selectedServer: FreeVpnServer?,
    private val enabled: Boolean,
    private val loading: Boolean,
    private val choose: (FreeVpnServer?) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content() {
        Text(
            text = stringResource(R.string.servers_current),
            color = accent,
            style = MaterialTheme.typography.labelMedium,
            modifier = Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp),
        )
        // selectedServer must be non-null here, since the !! throws otherwise. The row stays
        // disabled while loading, even when enabled is true.
        FreeVpnServerRow(
            server = selectedServer!!,
            selected = true,
            enabled = enabled && !loading,
            onClick = { choose(selectedServer) },
        )
    }
}
