/*
 * Supplies a refresh icon and two row labels, copy and refresh, each built once inside an object
 * and reused across recompositions.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

internal object UiPublicIpStatusSingletons {
    /**
     * With no receiver it fits plain composable slots; the string is the icon's content
     * description, read by accessibility services.
     */
    internal val refreshIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Refresh,
            stringResource(R.string.public_ip_refresh)
        )
    }

    /**
     * The icon's null description marks it decorative, leaving the text to name the action; the
     * row lays out an 18 dp icon, an 8 dp gap, then the label.
     */
    internal val copyLabel: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Outlined.ContentCopy,
            null,
            Modifier.size(18.dp)
        )
        Spacer(
            Modifier.width(8.dp)
        )
        Text(
            stringResource(R.string.public_ip_copy)
        )
    }

    /**
     * Shares its string with refreshIcon's icon description.
     */
    internal val refreshLabel: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.public_ip_refresh)
        )
    }
}
