/*
 * Draws the header block above a list of recommended paths, for use inside a lazy list item. It
 * shows a label line in the accent color, then the destination when it has visible text, then a
 * help line. The label joins the destination caption with the mode's title, and the title is added
 * only when a mode is set. All values are fixed when the object is built, and invoke only reads
 * them.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.modeTitleResource

class RecommendedPathGroupItem(
    private val mode: SerializableSnapshotNodeMode?,
    private val accent: Color,
    private val destination: String,
    private val colors: ColorScheme,
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Column(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // listOfNotNull drops the title when mode is null, so the label is the destination
            // caption alone; with a mode it becomes caption, " · ", title.
            Text(
                text = listOfNotNull(
                    stringResource(R.string.editor_destination),
                    mode?.let { stringResource(modeTitleResource(it)) },
                ).joinToString(" · "),
                color = accent,
                style = MaterialTheme.typography.labelLarge,
            )
            // An empty or whitespace-only destination skips this row, so only one 8dp gap
            // separates the label from the help line.
            if (destination.isNotBlank()) {
                Text(
                    text = destination,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Text(
                text = stringResource(R.string.path_picker_help),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
