/*
 * Draws a full-width, radio-style row for automatic server choice inside a lazy list. It treats
 * the row as selected only when the current node's location equals the literal "Auto". A click
 * builds a new node that carries only that location and passes it to choose, so the caller decides
 * how to apply it.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

/**
 * A null current means nothing is chosen, so the row draws unselected with no check mark. When
 * selectionEnabled is false, the row stays visible but ignores clicks.
 */
@Composable
internal fun LazyItemScope.AutoServerItem(
    current: SerializableStaticNodeInfo?,
    selectionEnabled: Boolean,
    choose: (SerializableStaticNodeInfo) -> Unit,
    accent: Color,
) {
    // selectable comes before padding, so the whole padded area is the touch target and reports
    // radio-button semantics. The same "Auto" test drives both the selected state here and the
    // check mark below, which keeps them in step.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .selectable(
                selected = current?.location == "Auto",
                enabled = selectionEnabled,
                role = Role.RadioButton,
                onClick = { choose(SerializableStaticNodeInfo(location = "Auto")) },
            )
            .padding(horizontal = 20.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The icon's description is null, so screen readers rely on the texts beside it.
        Icon(
            imageVector = Icons.Default.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(36.dp),
            tint = accent,
        )
        // weight(1f) gives the texts all the width the icons leave, which pushes any check mark to
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(R.string.workflow_auto_recommended),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(R.string.connection_auto_description),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The check mark is drawn only when selected, and its description gives that state a
        // spoken label.
        if (current?.location == "Auto") {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = stringResource(R.string.connection_selected),
                tint = accent,
            )
        }
    }
}
