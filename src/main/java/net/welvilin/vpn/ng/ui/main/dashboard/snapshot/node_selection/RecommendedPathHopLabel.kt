/*
 * Draws one hop of a recommended path as a small label centered in a fixed square.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/**
 * 경로 단계 번호 또는 국가 코드를 표시한다.
 */
@Composable
fun RecommendedPathHopLabel(
    hop: ServerLabel,
    index: Int,
    colors: androidx.compose.material3.ColorScheme,
) {
    // The fixed 28dp box gives every hop the same footprint, whether it holds a country code or a
    // step number.
    androidx.compose.foundation.layout.Box(
        modifier = androidx.compose.ui.Modifier.Companion.size(28.dp),
        contentAlignment = androidx.compose.ui.Alignment.Companion.Center,
    ) {
        // Shows the hop's country code when present, or else the 1-based position, so index 0
        // without a code shows "1".
        androidx.compose.material3.Text(
            text = hop.countryCode ?: (index + 1).toString(),
            color = colors.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
