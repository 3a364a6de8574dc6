/*
 * Supplies the node-mode dropdown's label, icon and helper text, plus the content of a button for
 * choosing servers, as lambdas built once in an object. The three dropdown slots take no receiver
 * and fit any slot. The button content needs a RowScope and lays out its icon, spacer and text in
 * that order.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.outlined.Storage
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal object UiMainDashboardSnapshotPartNodeModeDropdownSlots {
    /**
     * The RowScope receiver means this only fits a Row-based slot such as button content. The icon
     * has no contentDescription because the text beside it already names the action.
     */
    internal val selectServersButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            modifier = Modifier.size(ButtonDefaults.IconSize),
            imageVector = Icons.Outlined.Storage,
            contentDescription = null
        )
        Spacer(
            modifier = Modifier.size(ButtonDefaults.IconSpacing)
        )
        Text(text = stringResource(R.string.select_welvilin_nodes))
    }
    internal val label: @Composable () -> Unit = {
        Text(text = stringResource(R.string.node_mode))
    }
    /**
     * Unlike the button's icon, this one is described with node_mode, the string that label shows,
     * so the icon and the field read alike to accessibility services.
     */
    internal val leadingIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Route,
            contentDescription = stringResource(R.string.node_mode),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    internal val supportingText: @Composable () -> Unit = {
        Text(text = stringResource(R.string.node_mode_desc))
    }
}
