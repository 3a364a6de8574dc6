/*
 * Fills a row with the advanced-settings label, a check mark shown only while firewall bypass is
 * on, and an arrow that points up when expanded and down when collapsed. Both flags are
 * caller-owned MutableState values that are only read here, so changing either one recomposes the
 * row.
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

internal class AdvancedToggleContent(
    private val firewallBypass: MutableState<Boolean>,
    private val advancedExpanded: MutableState<Boolean>,
) {
    @Composable
    fun RowScope.invoke() {
        // Weight 1f gives the label all the width the icons leave, which pushes the icons to the
        // row's end.
        Text(
            text = stringResource(R.string.advanced_settings),
            modifier = Modifier.weight(1f),
        )
        if (firewallBypass.value) {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = stringResource(R.string.enable_firewall_bypass_mode),
                modifier = Modifier.size(18.dp),
            )
        }
        // A null description means screen readers do not announce the arrow.
        Icon(
            imageVector = if (advancedExpanded.value) {
                Icons.Default.ExpandLess
            } else {
                Icons.Default.ExpandMore
            },
            contentDescription = null,
        )
    }
}
