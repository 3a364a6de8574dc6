/*
 * Fills the guest upgrade button's row with an optional progress spinner, the upgrade label and a
 * trailing open-in-new icon, spaced 8 dp apart.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

@Composable
internal fun RowScope.GuestAccountCardButtonContent(busy: Boolean) {
    // When busy, the spinner and its gap sit before the label and push it right. Otherwise both
    // are left out entirely.
    if (busy) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = LocalContentColor.current,
            strokeWidth = 2.dp,
        )
        Spacer(Modifier.width(8.dp))
    }
    Text(stringResource(R.string.guest_upgrade))
    Spacer(Modifier.width(8.dp))
    Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
