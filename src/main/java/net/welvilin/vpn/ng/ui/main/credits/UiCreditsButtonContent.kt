/*
 * Renders the credits purchase button label in a row, with an optional small spinner before it and
 * text chosen from the flow flags and selection.
 */
package net.welvilin.vpn.ng.ui.main.credits

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.ui_service.CreditProduct

@Composable
internal fun RowScope.UiCreditsButtonContent(
    checking: Boolean,
    opening: Boolean,
    complete: Boolean,
    review: Boolean,
    selected: CreditProduct?,
) {
    // Spinner shows for checking or opening even when complete or review picks the text.
    if ((checking || opening)) {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
    }
    // First true branch wins: complete, then review, checking, opening; with all false, a non-null
    // selection picks the pay label.
    val resource = when {
        complete -> {
            R.string.workflow_continue
        }
        review -> {
            R.string.credits_check_purchase
        }
        checking -> {
            R.string.buy_dialog_msg
        }
        opening -> {
            R.string.credits_opening_checkout
        }
        selected != null -> {
            R.string.credits_pay_with_play
        }
        else -> {
            R.string.credits_select_amount
        }
    }
    // The selected price is the format argument, or an empty string with no selection.
    Text(
        stringResource(resource, selected?.price ?: ""),
        style = MaterialTheme.typography.titleSmall
    )
}
