/*
 * Draws a switch for the per-app reverse mode, which both reports each toggle to the caller and
 * writes the new value into the view model's candidate snapshot.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.parts

import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import net.welvilin.vpn.ng.ui_model.UiModelAppView

class PerAppReverseModeSwitch(
    private val perAppReverseMode: Boolean,
    private val onPerAppReverseModeChange: (Boolean) -> Unit,
    private val viewModel: UiModelAppView,
) {
    @Composable
    operator fun invoke() {
        // checked reads only the constructor value, so the switch shows the new state only once
        // the caller passes it back.
        Switch(
            checked = perAppReverseMode,
            onCheckedChange = {
                onPerAppReverseModeChange(
                    it,
                )
                viewModel.updateCandidateSnapshotField { snapshot ->
                    snapshot.copy(
                        perAppReverseSelection = it,
                    )
                }
            },
        )
    }
}
