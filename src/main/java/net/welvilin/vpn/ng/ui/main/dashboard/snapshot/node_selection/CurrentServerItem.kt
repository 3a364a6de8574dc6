/*
 * Shows the currently selected server under a heading, as a row that is always marked selected.
 * Its enabled and excluded flags come from the caller's rules. Favorites toggle through an
 * optional callback bound to this server's sid.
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
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

@Composable
internal fun LazyItemScope.CurrentServerItem(
    accent: Color,
    selectedServer: SerializableStaticNodeInfo,
    selectionEnabled: Boolean,
    serverEnabled: (SerializableStaticNodeInfo) -> Boolean,
    excludedServerId: Int?,
    choose: (SerializableStaticNodeInfo) -> Unit,
    favoriteIds: Set<Int>,
    onFavorite: ((Int) -> Unit)?,
) {
    Text(
        text = stringResource(R.string.servers_current),
        style = MaterialTheme.typography.labelMedium,
        color = accent,
        modifier = Modifier.padding(start = 20.dp, top = 8.dp, bottom = 4.dp),
    )
    // Clicks work only when selection is on, serverEnabled accepts the server and its sid differs
    // from excludedServerId. A null excludedServerId never equals an Int sid, so no server is
    // excluded. Without onFavorite, onToggleFavorite stays null.
    ConnectionServerRow(
        server = selectedServer,
        selected = true,
        enabled = selectionEnabled && serverEnabled(selectedServer) && selectedServer.sid != excludedServerId,
        onClick = { choose(selectedServer) },
        excluded = selectedServer.sid == excludedServerId,
        isFavorite = selectedServer.sid in favoriteIds,
        onToggleFavorite = onFavorite?.let { { it(selectedServer.sid) } },
    )
}
