/*
 * Provides row content for a retry button that shows only the servers_retry string, with default
 * text styling.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal val retryButtonContent: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.servers_retry))
}
