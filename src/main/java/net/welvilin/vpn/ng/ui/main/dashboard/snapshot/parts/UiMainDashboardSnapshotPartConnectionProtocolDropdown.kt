/*
 * Shows the connection protocol as a read-only text field that opens an exposed dropdown of the
 * given protocols. Picking an entry reports it through the callback, closes the menu, and writes
 * it into the view model's candidate snapshot, so the caller and the snapshot both receive the
 * same value. The expanded flag is local state owned here. The field displays whatever value the
 * caller passes, not the picked entry directly.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * 連線協定下拉選單
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UiMainDashboardSnapshotPartConnectionProtocolDropdown(
    // === Data Props ===
    selectedConnectionProtocol: String,
    onConnectionProtocolSelected: (String) -> Unit,

    // === Data Props ===
    connectionProtocols: List<String>,

    // === Data Props ===
    viewModel: UiModelAppView,

    // === Modifier ===
    modifier: Modifier = Modifier
) {
    // The flag is remembered, so the open state survives recomposition but resets when this
    // composable leaves composition.
    var expanded by remember { mutableStateOf(false) }

    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = it },
        modifier = modifier.fillMaxWidth()
    ) {
        // onValueChange does nothing because the field is read-only; menuAnchor ties the menu's
        // position and tap-to-expand to this field.
        OutlinedTextField(
            value = selectedConnectionProtocol,
            onValueChange = {},
            modifier = Modifier
                .menuAnchor()
                .fillMaxWidth(),
            readOnly = true,
            label = UiMainDashboardSnapshotPartConnectionProtocolDropdownSlots.label,
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
            },
            supportingText = UiMainDashboardSnapshotPartConnectionProtocolDropdownSlots.supportingText
        )
        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // An empty list still opens the menu, but it has no entries.
            connectionProtocols.forEach { type ->
                DropdownMenuItem(
                    text = {
                        ConnectionProtocolItemContent(type)
                    },
                    onClick = {
                        onConnectionProtocolSelected(type)
                        expanded = false

                        viewModel.updateCandidateSnapshotField {
                            // copy keeps every other field of the candidate snapshot and replaces
                            // only the protocol.
                            it.copy(connectionProtocol = type)
                        }
                    }
                )
            }
        }
    }
}

// "AUTO" lets the tunnel detect the protocol, so it is shown as the automatic label; the other
// entries are shown by their protocol name.
@Composable
private fun ConnectionProtocolItemContent(type: String) {
    Text(text = if (type == "AUTO") stringResource(R.string.automatic) else type)
}
