/*
 * Draws a full-width surface with medium rounded corners, tinted with the accent colour. It is
 * inset 16 dp at the sides and 8 dp above and below.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class SelectionSurfaceItem(
    private val accent: Color,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The 0.08 alpha keeps the tint faint: a fully opaque accent is drawn at 8% opacity over
        // what lies beneath.
        Surface(
            shape = MaterialTheme.shapes.medium,
            color = accent.copy(alpha = 0.08f),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {}
    }
}
