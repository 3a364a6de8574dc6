/*
 * Renders the connect button's text as a single string resource, reconnect when a connection is
 * already active, connect otherwise.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

/** 연결 버튼의 라벨. [connectionActive] 이면 재연결, 아니면 연결 문구를 표시한다. */
private class ConnectButtonLabel(
    private val connectionActive: Boolean,
) {
    /**
     * Must be invoked from a composable content block, because stringResource resolves text
     * through the current composition.
     */
    @Composable
    operator fun invoke(button: RowScope) {
        val active = connectionActive
        Text(
            stringResource(
                if (active) {
                    // Chosen only when connectionActive is true.
                    R.string.workflow_apply_reconnect
                } else {
                    R.string.connection_select_connect
                },
            ),
        )
    }
}
