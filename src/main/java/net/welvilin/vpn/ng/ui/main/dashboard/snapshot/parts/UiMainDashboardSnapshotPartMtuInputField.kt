/*
 * Shows an MTU text field that accepts only edits of up to four digits. Each accepted edit goes
 * both to the caller's state and into the view model's candidate snapshot, while the error flag is
 * computed from the caller-held text.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import net.welvilin.vpn.ng.ui_model.UiModelAppView

@Composable
fun UiMainDashboardSnapshotPartMtuInputField(
    mtuValue: String,
    onMtuValueChange: (String) -> Unit,
    viewModel: UiModelAppView,
    modifier: Modifier = Modifier
) {
    OutlinedTextField(
        value = mtuValue,
        onValueChange = { newValue ->
            if (newValue.all { char: Char -> char.isDigit() } && newValue.length <= 4) {
                onMtuValueChange(newValue)
                viewModel.updateCandidateSnapshotField {
                    // Clearing the field stores 0 in the snapshot, because an empty string parses
                    // to null.
                    it.copy(mtu = newValue.toIntOrNull() ?: 0)
                }
            }
        },
        modifier = modifier.fillMaxWidth(),
        enabled = true,
        label = UiMainDashboardSnapshotPartMtuInputFieldSlots.label,
        leadingIcon = UiMainDashboardSnapshotPartMtuInputFieldSlots.leadingIcon,
        supportingText = UiMainDashboardSnapshotPartMtuInputFieldSlots.supportingText,
        // Valid MTU range is 576..1350; anything else (or a non-number) is flagged
        isError = mtuValue.toIntOrNull()?.let { mtuIntValue ->
            mtuIntValue !in 576..1350
        } ?: true,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number
        ),
        singleLine = true
    )
}
