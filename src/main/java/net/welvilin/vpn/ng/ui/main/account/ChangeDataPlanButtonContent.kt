/*
 * Provides row content for a button: the account_change_data_plan text, an 8dp gap, then a 16dp
 * OpenInNew icon at the end.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

/**
 * The text has weight 1f with fill = false, so a long label shrinks to leave room for the icon,
 * while a short one keeps its natural width. Unlike the Add icon, this icon has a description that
 * accessibility services read out.
 */
internal val changeDataPlanButtonContent: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(id = R.string.account_change_data_plan),
        modifier = Modifier.weight(1f, fill = false)
    )
    Spacer(Modifier.width(8.dp))
    Icon(
        Icons.Default.OpenInNew,
        contentDescription = stringResource(id = R.string.open_in_new_desc),
        modifier = Modifier.size(16.dp)
    )
}
