/*
 * Draws a localized section heading as lazy-list item content, since the class itself is a
 * composable taking the item scope and index.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * 섹션 타이틀.
 *
 * @property title 타이틀 리소스 ID.
 */
internal class SectionTitleItem(private val title: Int) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Both parameters are ignored, so every index renders the same heading from the title
     * resource.
     */
    @Composable
    override fun invoke(item: LazyItemScope, index: Int) {
        // The resource is resolved during composition, so the text follows the current locale.
        Text(
            text = stringResource(title),
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
        )
    }
}
