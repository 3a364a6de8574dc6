/*
 * Draws the diagnostics-sharing setting as a tappable row with an icon, title and switch, followed
 * by a description line in the caller's column. The caller owns the boolean: a tap calls
 * onDiagnosticsSharingChange with the inverted value, and the switch only moves once the caller
 * passes that value back in.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

@Composable
internal fun ColumnScope.DiagnosticsSharingRow(
    diagnosticsSharing: Boolean,
    onDiagnosticsSharingChange: (Boolean) -> Unit,
    accent: Color,
    dark: Boolean,
) {
    // toggleable comes before padding, so the padded area is part of the touch target, and
    // accessibility services see one Switch control.
    Row(modifier = Modifier.fillMaxWidth().testTag("settings-diagnostics-toggle").toggleable(value = diagnosticsSharing, role = Role.Switch, onValueChange = onDiagnosticsSharingChange).padding(horizontal = 16.dp, vertical = 12.dp), horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        SettingsIcon(Icons.Outlined.PrivacyTip, accent)
        // The title's weight(1f) takes the leftover width, pushing the switch to the row's end.
        Text(stringResource(R.string.diagnostics_sharing_title), modifier = Modifier.weight(1f).testTag("settings-diagnostics-title"), style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
        // Gets the same diagnosticsSharing value the row toggles, so the switch and row stay in
        // step.
        SettingsSwitch(diagnosticsSharing, accent, dark, Modifier.testTag("settings-diagnostics-switch"))
    }
    // Has no top padding, so it sits just under the title row as its caption.
    Text(stringResource(R.string.diagnostics_sharing_description), modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 16.dp).testTag("settings-diagnostics-description"), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
}
