/*
 * A composable RowScope lambda that renders only the localized connection-retry string, ready to
 * pass as row content to a slot.
 */
package net.welvilin.vpn.ng.ui.main.credits

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

val connectionRetryContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.connection_retry),
        )
    }
