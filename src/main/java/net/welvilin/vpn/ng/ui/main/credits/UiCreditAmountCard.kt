/*
 * Draws one tappable credit amount as a radio-style card whose price line shrinks to fit the card.
 * The outer Surface carries the selection semantics and the selected look: a tinted fill, a 2 dp
 * accent border and accent price text. Inside, a column puts the price above the product name. The
 * price is measured with the caller's TextMeasurer against the width the card offers. The card
 * holds no state of its own: the caller decides which card is selected and gets taps through
 * onSelect.
 */
package net.welvilin.vpn.ng.ui.main.credits

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.ui_service.CreditProduct

/**
 * One selectable credit amount: the store's price string over the product name. Selection shows
 * as an accent tint and a thicker accent border.
 */
@Composable
internal fun UiCreditAmountCard(
    product: CreditProduct,
    price: String,
    textMeasurer: TextMeasurer,
    priceStyle: TextStyle,
    selected: Boolean,
    enabled: Boolean,
    accent: Color,
    onSelect: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // selectable with Role.RadioButton makes the whole card one tap target and reports it to
    // accessibility as a radio button. While enabled is false, taps are ignored and onSelect does
    // not run.
    Surface(
        modifier = modifier.selectable(
            selected = selected,
            enabled = enabled,
            role = Role.RadioButton,
            onClick = onSelect,
        ),
        shape = MaterialTheme.shapes.large,
        color = if (selected) accent.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surface,
        border = BorderStroke(
            if (selected) 2.dp else 1.dp,
            if (selected) accent else MaterialTheme.colorScheme.outlineVariant,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // BoxWithConstraints exposes the width this row is given, so the price can be compared
            // against it. Both constraints.maxWidth and the measured width are in pixels.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // A price wider than the card is drawn smaller, in proportion, so it stays on one
                // line instead of being cut off.
                val width = textMeasurer.measure(price, priceStyle, maxLines = 1).size.width
                val style = if (width > constraints.maxWidth) {
                    // The font size is multiplied by maxWidth / measured width. Example: a price
                    // measured at 300 px in a 240 px box with a 20 sp style is drawn at 20 × 240 /
                    // 300 = 16 sp.
                    priceStyle.copy(fontSize = priceStyle.fontSize * (constraints.maxWidth.toFloat() / width))
                } else {
                    priceStyle
                }
                // maxLines = 1 and softWrap = false keep the price on a single line even if the
                // scaled text still comes out slightly wider than the box.
                Text(
                    text = price,
                    style = style,
                    color = if (selected) accent else MaterialTheme.colorScheme.onSurface,
                    maxLines = 1,
                    softWrap = false,
                )
            }
            // The product name may use two lines and is cut with an ellipsis beyond that.
            Text(
                text = product.name,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
