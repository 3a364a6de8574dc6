/*
 * Lays out the backup part of a settings column: a full-width row that toggles automatic backup, a
 * faint divider, and a row that asks the caller to open backup restore. The switch only displays
 * autoBackupEnabled. The row's toggleable modifier reports the flipped value through
 * onAutoBackupEnabledChange, so the caller must pass the new value back in for the switch to
 * change.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.SettingsBackupRestore
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

/** Renders the backup switch and restore navigation block. */
@Composable
internal fun ColumnScope.SettingsSectionBackup(
    accent: Color,
    autoBackupEnabled: Boolean,
    onAutoBackupEnabledChange: (Boolean) -> Unit,
    onRestoreBackupRequested: () -> Unit,
    isDarkTheme: Boolean,
) {
    // A transparent Surface lets the column's own background show through behind the row.
    Surface(color = Color.Transparent,) {
        // toggleable is applied before padding, so the 16.dp padding sits inside the touch area
        // and the whole row, not just the switch, responds to taps. Role.Switch makes
        // accessibility services announce the row as a switch.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .toggleable(
                    value = autoBackupEnabled,
                    onValueChange = onAutoBackupEnabledChange,
                    role = Role.Switch,
                ).padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            SettingsIcon(Icons.Outlined.CloudUpload, accent)
            // weight(1f) gives the label all width left after the icon and switch, which pushes
            // the switch to the row's end.
            SettingsLabel(
                stringResource(
                    R.string.settings_auto_backup,
                ),
                stringResource(
                    R.string.settings_auto_backup_description,
                ),
                Modifier.weight(1f),
            )
            // No change handler is passed here, so toggling is handled by the row's toggleable
            // modifier.
            SettingsSwitch(autoBackupEnabled, accent, isDarkTheme,)
        }
    }

    // The 56.dp start inset keeps the divider clear of the icon column, and half alpha on
    // outlineVariant keeps it subtle.
    HorizontalDivider(
        modifier = Modifier.padding(start = 56.dp),
        color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f),
    )

    // This row only navigates; the restore itself is up to whoever handles
    // onRestoreBackupRequested.
    SettingsNavigationRow(
        icon = Icons.Outlined.SettingsBackupRestore,
        title = stringResource(R.string.restore_backup_title,),
        description = stringResource(R.string.settings_restore_description,),
        accent = accent,
        onClick = onRestoreBackupRequested,
    )
}
