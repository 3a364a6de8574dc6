/*
 * Composable text showing only the localized unit name of the RttField being edited, resolved from
 * its string resource id.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

private class UiMainRttFieldUnitText(
    private val editingField: RttField,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Text(text = stringResource(editingField.unit))
    }
}
