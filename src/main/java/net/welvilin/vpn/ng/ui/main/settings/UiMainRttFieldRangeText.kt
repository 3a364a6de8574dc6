/*
 * Composable text showing the allowed range for the RttField being edited, built from its maximum
 * and its unit.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

private class UiMainRttFieldRangeText(
    private val editingField: RttField,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // The unit is a string resource id, so it is resolved first and the range format receives
        // localized text.
        Text(
            text = stringResource(
                R.string.rtt_value_range,
                editingField.maximum,
                stringResource(editingField.unit),
            ),
        )
    }
}
