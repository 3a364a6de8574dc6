/*
 * Fills a dropdown menu with one entry per VPN mode text, each showing the name over a
 * description. Picking an entry reports the text, closes the menu through the expanded state, and
 * maps the text to a snapshot VPN mode. The mapping is an exact string match against
 * perAppVpnModeText, and any other text counts as full VPN. The candidate snapshot is then updated
 * in the view model, and a full VPN choice also clears the reverse flag held by the caller.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.ui_model.UiModelAppView

class VpnModeDropdownContent(
    private val vpnModes: List<String>,
    private val perAppVpnModeText: String,
    private val onVpnModeSelected: (String) -> Unit,
    private val viewModel: UiModelAppView,
    private val onPerAppReverseModeUpdate: (Boolean) -> Unit,
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Entries appear in list order, and an empty list gives an empty menu.
        vpnModes.forEach { modeText ->
            DropdownMenuItem(
                text = {
                    DropdownModeLabel(modeText, perAppVpnModeText)
                },
                onClick = {
                    onVpnModeSelected(modeText)
                    expanded.value = false
                    val mode =
                        if (modeText == perAppVpnModeText) {
                            // Only exact equality selects per-app, so text that differs in case or
                            // spacing falls to full VPN.
                            SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN
                        } else {
                            SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN
                        }
                    viewModel.updateCandidateSnapshotField { snapshot ->
                        snapshot.copy(
                            vpnMode = mode,
                            selectedApps =
                                if (mode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN) {
                                    // Choosing per-app keeps the apps already selected, while full
                                    // VPN resets them to an empty set.
                                    snapshot.selectedApps
                                } else {
                                    emptySet()
                                },
                            perAppReverseSelection =
                                if (mode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN) {
                                    // The reverse flag is handled the same way: it is kept for
                                    // per-app and forced to false for full VPN.
                                    snapshot.perAppReverseSelection
                                } else {
                                    false
                                },
                        )
                    }
                    if (mode != SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN) {
                        // This keeps the caller's own reverse-mode state in line with the snapshot
                        // reset above; for per-app it is not called, so both keep their current
                        // value.
                        onPerAppReverseModeUpdate(false)
                    }
                },
            )
        }
    }
}

/**
 * A menu entry laid out like the node mode entries: the mode name over its description.
 */
@Composable
private fun DropdownModeLabel(modeText: String, perAppVpnModeText: String) {
    Column(modifier = Modifier.padding(vertical = 4.dp)) {
        Text(
            text = modeText,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
        // The description uses the same equality test as the click handler, so the text shown
        // always matches the mode that picking the entry sets.
        Text(
            text = stringResource(
                if (modeText == perAppVpnModeText) R.string.per_app_vpn_desc else R.string.full_vpn_desc
            ),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 2.dp)
        )
    }
}
