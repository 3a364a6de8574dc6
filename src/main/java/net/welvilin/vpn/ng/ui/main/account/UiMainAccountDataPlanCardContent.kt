/*
 * Lays out the change-data-plan card's row: a label, an 8 dp gap and a small trailing open-in-new
 * icon.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

@Composable
internal fun RowScope.UiMainAccountDataPlanCardContent() {
    // A weight with fill = false lets the label shrink and wrap when space is tight, so the icon
    // stays visible. It also keeps the label from stretching when the text is short.
    Text(
        text = stringResource(R.string.account_change_data_plan),
        modifier = Modifier.weight(1f, fill = false),
    )
    Spacer(Modifier.width(8.dp))
    Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = stringResource(R.string.open_in_new_desc),
        modifier = Modifier.size(16.dp),
    )
}
