/*
 * Lays out the purchasable credit products as a grid of selectable radio-style cards, using two
 * columns only when the widest measured price fits beside the minimum component width in a
 * half-width card. Tapping an enabled card writes its id and a selection key into the caller's
 * mutable states, while the highlight and thicker accent border follow the selected parameter
 * compared by equality.
 */
package net.welvilin.vpn.ng.ui.main.credits

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp

import net.welvilin.vpn.ng.ui_service.CreditProduct
import net.welvilin.vpn.ng.ui_service.CreditsBillingState

@Composable
internal fun BoxWithConstraintsScope.UiCreditsProductsContent(
    billing: CreditsBillingState,
    textMeasurer: TextMeasurer,
    priceStyle: TextStyle,
    selected: CreditProduct?,
    canChoose: Boolean,
    selectedId: MutableState<String?>,
    selectedPrice: MutableState<String?>,
    accent: Color,
) {
    val companion = Modifier.Companion
    val density = LocalDensity.current
    // Widest rendered price among all products, in pixels
    val maxPriceWidth = billing.products.maxOfOrNull { product ->
        textMeasurer.measure(AnnotatedString(product.price), priceStyle).size.width
    } ?: 0
    // Half the available width after the 10dp gap between two cards; for maxWidth 300dp this is
    // (300 - 10) / 2 = 145dp.
    val maxCardWidth = (maxWidth - 10.dp) / 2
    val componentMinWidth = 52.dp

    // Two columns only when the widest price still fits into a half-width card
    val numColumns: Int
    // The price budget is converted to pixels to match the measured width: 145dp - 52dp leaves
    // 93dp, so a price up to 93dp wide keeps two columns; with no products the width is 0, two
    // columns are chosen and no rows are drawn.
    if (maxPriceWidth <= with(density) { (maxCardWidth - componentMinWidth).toPx() }) {
        numColumns = 2
    } else {
        numColumns = 1
    }
    Column(
        modifier = companion.selectableGroup(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // chunked splits products into rows of numColumns, the last possibly shorter; five
        // products in two columns give rows of 2, 2 and 1.
        val option = billing.products.chunked(numColumns)
        for (element in option) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (product in element) {
                    val pId = product.id
                    val productSelected = selected == product
                    val colors = MaterialTheme.colorScheme
                    val shape = MaterialTheme.shapes.large
                    val selColor = accent.copy(alpha = 0.1f)
                    val containerColor = if (productSelected) selColor else colors.surface
                    val background = accent
                    val border = colors.outlineVariant

                    // Equal weight makes cards in a row share its width; clicks are ignored while
                    // canChoose is false.
                    Surface(
                        modifier = Modifier.weight(1f).selectable(
                            selected = productSelected,
                            enabled = canChoose,
                            role = Role.RadioButton,
                            onClick = {
                                selectedId.value = pId
                                selectedPrice.value = selectionKey(product)
                            }
                        ),
                        shape = shape,
                        color = containerColor,
                        border = BorderStroke((if (productSelected) 2 else 1).dp, if (productSelected) background else border),
                    ) {
                        UiCreditsOptionContent(
                            product,
                            productSelected,
                            accent,
                            canChoose
                        )
                    }
                }
                // A filler of equal weight keeps a lone card in the last row at half width instead
                // of stretching it across.
                if (element.size < numColumns) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
}
