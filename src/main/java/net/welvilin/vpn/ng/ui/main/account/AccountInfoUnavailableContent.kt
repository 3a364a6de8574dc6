/*
 * Holds composable content that draws one full-width line from the account_info_unavailable
 * string, padded 20dp on every side, in the theme's onSurfaceVariant color and bodyMedium type.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

internal val accountInfoUnavailableContent: @Composable () -> Unit = {
    Text(
        text = stringResource(id = R.string.account_info_unavailable),
        modifier = Modifier
            .fillMaxWidth()
            .padding(20.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium
    )
}
