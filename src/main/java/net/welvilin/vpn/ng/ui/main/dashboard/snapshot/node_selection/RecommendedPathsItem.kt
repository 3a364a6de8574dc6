/*
 * Renders the header item of the recommended-paths list. It shows a caption made of the
 * destination label and the mode title, then the destination text, then a help line. The caption
 * uses the passed accent color and the help line uses the scheme's on-surface-variant color.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.ui.main.dashboard.snapshot.modeTitleResource

/**
 * 선택된 스냅샷과 도착지를 설명한다.
 */
@Composable
fun LazyItemScope.RecommendedPathsItem(
    mode: SerializableSnapshotNodeMode?,
    accent: Color,
    destination: String,
    colors: androidx.compose.material3.ColorScheme,
) {
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier.Companion.padding(horizontal = 4.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The mode title is only resolved when a mode is given. A null mode yields null, and
        // listOfNotNull then drops it.
        val modeName = mode?.let { modeTitleResource(it).let { androidx.compose.ui.res.stringResource(it) } }
        // With a mode, the caption reads destination label, a middle dot, then the mode title.
        // Without a mode, it is just the destination label.
        Text(
            text = listOfNotNull(
                androidx.compose.ui.res.stringResource(R.string.editor_destination),
                modeName,
            ).joinToString(" · "),
            color = accent,
            style = MaterialTheme.typography.labelLarge,
        )
        // A blank or empty destination skips this title line, leaving only the caption and the
        // help text in the column.
        if (destination.isNotBlank()) Text(
            text = destination,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = androidx.compose.ui.res.stringResource(R.string.path_picker_help),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
