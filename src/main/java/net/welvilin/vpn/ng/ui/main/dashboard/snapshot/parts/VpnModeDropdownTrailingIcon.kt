/*
 * Draws the dropdown's trailing arrow, which reads expanded.value so it recomposes and flips
 * whenever that state changes.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class VpnModeDropdownTrailingIcon(
    private val expanded: MutableState<Boolean>,
) {
    /**
     * The opt-in is needed because this Material 3 API is marked experimental.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
    }
}
