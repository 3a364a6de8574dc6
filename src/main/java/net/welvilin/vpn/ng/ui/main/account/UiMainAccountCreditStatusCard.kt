/*
 * Renders an account card with the user's credit balance and currency, a full-width button that
 * calls onBuyCredits, and the last payment date. The balance and the payment date are formatted
 * with the first configured locale and cached with remember, keyed on their source value and that
 * locale. The card tint, balance text and button all use the color from accountAccentColor. The
 * button label color is picked from the luminance of the theme surface.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser

@Composable
fun UiMainAccountCreditStatusCard(
    userInfo: SerializableUserInfoUser,
    onBuyCredits: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val accountAccentColor = accountAccentColor()
    // Dark surface gets a dark label on the accent button, light surface a white one.
    val buttonContentColor = if (MaterialTheme.colorScheme.surface.luminance() < 0.5f) {
        Color(0xFF052844)
    } else {
        Color.White
    }
    // Only the first locale of the current configuration is used. When it changes, both remember
    // blocks below are re-keyed, so the balance and date strings are rebuilt.
    val locale = LocalConfiguration.current.locales[0]
    // Both fraction limits are fixed at 2, so a balance of 1234.5 shows as "1,234.50" in an
    // English locale and "1.234,50" in a German one, with digits past the second decimal rounded.
    val formattedCredits = remember(userInfo.payCredits, locale) {
        NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = 2
            maximumFractionDigits = 2
        }.format(userInfo.payCredits)
    }
    val formattedLastPayment = remember(userInfo.payLastTime, locale) {
        // A null or blank payLastTime both become null here, which later shows the not-available
        // placeholder.
        val source = userInfo.payLastTime?.takeIf { it.isNotBlank() }
        if (source == null) {
            null
        } else {
            try {
                // The text must be in RFC 1123 form (day name, day, month, year, time, zone). It
                // is shown as a medium-length localized date, so the time of day is dropped.
                OffsetDateTime.parse(source, DateTimeFormatter.RFC_1123_DATE_TIME).format(
                    DateTimeFormatter
                        .ofLocalizedDate(FormatStyle.MEDIUM)
                        .withLocale(locale),
                )
            } catch (_: Exception) {
                // On any parse failure, the raw text is shown unchanged, so an unexpected format
                // still displays instead of being replaced by the placeholder.
                source
            }
        }
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.extraLarge,
        color = accountAccentColor.copy(alpha = 0.08f),
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = stringResource(id = R.string.credits_account_balance),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // FlowRow lets the currency wrap under a long amount on narrow screens.
                // alignByBaseline keeps the two text sizes on a shared baseline when they fit in
                // one row.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        text = formattedCredits,
                        modifier = Modifier.alignByBaseline(),
                        style = MaterialTheme.typography.displaySmall,
                        fontWeight = FontWeight.Bold,
                        color = accountAccentColor,
                    )
                    // A blank currency leaves out the second text entirely, so no empty spaced
                    // slot follows the amount.
                    if (userInfo.payCurrency.isNotBlank()) {
                        Text(
                            text = userInfo.payCurrency,
                            modifier = Modifier.alignByBaseline(),
                            style = MaterialTheme.typography.titleMedium,
                            color = accountAccentColor,
                        )
                    }
                }
            }
            Button(
                onClick = onBuyCredits,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = accountAccentColor,
                    contentColor = buttonContentColor,
                ),
            ) {
               buyCreditsButtonContent()
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                Text(
                    text = stringResource(id = R.string.account_last_payment),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A null date falls back to the localized placeholder string.
                Text(
                    text = formattedLastPayment ?: stringResource(id = R.string.not_available_placeholder),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
