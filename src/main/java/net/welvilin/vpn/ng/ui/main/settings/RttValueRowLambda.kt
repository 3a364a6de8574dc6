/*
 * Renders one RTT setting row in a flow row: the field title, then its value and unit as one
 * semibold string in the accent color, all taken from the captured field, value and accent.
 */
package net.welvilin.vpn.ng.ui.main.settings

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R

private class RttValueRowLambda(
    private val field: RttField,
    private val value: Long,
    private val accent: Long
) : Function3<FlowRowScope, Composer, Int, Unit> {
    override fun invoke(
        flowRowScope: FlowRowScope,
        composer: Composer,
        i: Int
    ) {
        // When the masked change flags equal 16 and the composer is skipping, the group is skipped
        // and the previous output stays.
        if ((i and 0x51) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            Text(
                text = stringResource(field.title),
                modifier = Modifier.padding(end = 12.dp),
                style = MaterialTheme.typography.bodyLarge
            )
            // The value and the resolved unit string fill the format arguments of
            // rtt_setting_value.
            val text = stringResource(
                R.string.rtt_setting_value,
                value,
                stringResource(field.unit)
            )
            // The accent Long is read as unsigned so its bits reach Color unchanged.
            Text(
                text = text,
                color = Color(accent.toULong()),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyLarge
            )
        }
    }
}
