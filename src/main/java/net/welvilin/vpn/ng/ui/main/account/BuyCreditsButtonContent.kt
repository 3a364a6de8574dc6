/*
 * Provides row content for a button, laid out left to right by the enclosing row: a 20dp Add icon,
 * an 8dp gap, then the buy_credits string in titleSmall type.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

/**
 * The icon's null content description makes accessibility services skip it, so they announce only
 * the text that follows.
 */
internal val buyCreditsButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Add,
        contentDescription = null,
        modifier = Modifier.size(20.dp)
    )
    Spacer(Modifier.width(8.dp))
    Text(
        text = stringResource(id = R.string.buy_credits),
        style = MaterialTheme.typography.titleSmall
    )
}
