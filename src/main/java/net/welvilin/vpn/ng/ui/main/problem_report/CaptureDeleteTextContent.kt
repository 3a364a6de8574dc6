/*
 * Supplies the row content for a capture-delete button: a RowScope composable that shows the
 * localized capture_delete string as Text.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

internal val CaptureDeleteTextContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.capture_delete))
}
