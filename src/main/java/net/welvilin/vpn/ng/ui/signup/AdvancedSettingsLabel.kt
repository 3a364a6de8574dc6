/*
 * Draws the header row for the advanced section of the sign-up form. It reads two shared boolean
 * states but never writes them, so the caller owns the toggling. Reading .value here makes the row
 * recompose whenever either state changes.
 */
package net.welvilin.vpn.ng.ui.signup

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

@Composable
internal fun RowScope.AdvancedSettingsLabel(
    firewallBypass: MutableState<Boolean>,
    advancedExpanded: MutableState<Boolean>,
) {
    // Weight 1f gives the title all leftover width, which pushes the icons to the end of the row.
    Text(stringResource(R.string.advanced_settings), modifier = Modifier.weight(1f))
    // The check is drawn even while the section is collapsed, so an enabled bypass stays visible.
    if (firewallBypass.value) {
        Icon(
            imageVector = Icons.Filled.Check,
            contentDescription = stringResource(R.string.enable_firewall_bypass_mode),
            modifier = Modifier.size(18.dp),
        )
    }
    Icon(
        imageVector = if (advancedExpanded.value) {
            Icons.Filled.ExpandLess
        } else {
            Icons.Filled.ExpandMore
        },
        contentDescription = null,
    )
}
