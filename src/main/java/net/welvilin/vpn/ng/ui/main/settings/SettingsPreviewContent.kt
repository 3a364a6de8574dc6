/*
 * Renders the settings screen for previews, backed by caller-owned MutableState holders so backup
 * and diagnostics sharing can be toggled live. The RTT settings are a default
 * SerializableRttSettings built anew on each composition.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import net.welvilin.vpn.ng.serializable.SerializableRttSettings

/** Renders the settings content for the preview. */
@Composable
internal fun SettingsPreviewContent(
    backupEnabled: MutableState<Boolean>,
    diagnosticsSharing: MutableState<Boolean>,
) {
    // Each remember keeps one lambda instance across recompositions, and writes go straight to the
    // passed-in state. The two positional {} arguments are no-ops here.
    UiMainSettingsContent(
        backupEnabled = backupEnabled.value,
        rttSettings = SerializableRttSettings(),
        onBackupChange = remember {
            { value: Boolean -> backupEnabled.value = value }
        },
        {},
        {},
        isDiagnosticsSharingEnabled = diagnosticsSharing.value,
        onDiagnosticsSharingEnabledChange = remember {
            { value: Boolean -> diagnosticsSharing.value = value }
        },
    )
}
