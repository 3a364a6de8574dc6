/*
 * Draws the header row of a collapsible advanced-settings section: a label filling the free width,
 * a check mark while firewall bypass is on, and a chevron pointing up when expanded and down when
 * collapsed. It only reads the two states, so a change to either recomposes the row, but the
 * toggling itself happens elsewhere.
 */
package net.welvilin.vpn.ng.ui.signin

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

private class SignInAdvancedToggle(
    private val firewallBypass: MutableState<Boolean>,
    private val advancedExpanded: MutableState<Boolean>,
) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = stringResource(R.string.advanced_settings),
            modifier = Modifier.weight(1f),
        )
        if (firewallBypass.value) {
            // Only this icon gets a content description, so screen readers announce bypass mode
            // but skip the decorative chevron below.
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = stringResource(R.string.enable_firewall_bypass_mode),
                modifier = Modifier.size(18.dp),
            )
        }
        Icon(
            imageVector = if (advancedExpanded.value) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
            contentDescription = null,
        )
    }
}
