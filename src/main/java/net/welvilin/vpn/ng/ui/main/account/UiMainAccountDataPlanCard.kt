/*
 * Renders an account card showing the plan type, this month's traffic and, for plan type 1,
 * voucher price, speed, traffic and expiry, followed by the next plan-change date and a button
 * that calls onChangePlan. The change date is formatted once per value of v4UserChangable and
 * locale inside remember, and the traffic total goes through formatBytes. Every label/value row is
 * drawn by AccountDetail, which strips trailing colons so that resource strings with or without
 * them look the same.
 */
package net.welvilin.vpn.ng.ui.main.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import java.text.StringCharacterIterator
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import kotlin.math.abs
import kotlin.math.sign

@Composable
fun UiMainAccountDataPlanCard(
    userInfo: SerializableUserInfoUser,
    onChangePlan: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    // The first configured locale drives all date formatting, and a change to it also invalidates
    // the remembered change date below.
    val locale = configuration.locales[0]

    // Yields null for a null or blank value, so the caller can fall back to the "unavailable"
    // text.
    val displayNextChangeDate = remember(userInfo.v4UserChangable, locale) {
        // Accepts either epoch seconds or an ISO local date; falls back to the raw value if parsing fails
        val formatISODate: (String?) -> String? = { isoDate ->
            if (isoDate.isNullOrBlank()) null
            else try {
                val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(locale)
                // A purely numeric string is read as epoch seconds; for example "86400" is one day
                // after the epoch, shown as a date in the device's time zone, which can shift the
                // day.
                val timestampAsLong = isoDate.toLongOrNull()
                if (timestampAsLong != null) {
                    Instant.ofEpochSecond(timestampAsLong)
                        .atZone(ZoneId.systemDefault())
                        .toLocalDate()
                        .format(formatter)
                } else {
                    // Any other text must be an ISO local date; a parse failure is caught below.
                    LocalDate.parse(isoDate, DateTimeFormatter.ISO_LOCAL_DATE).format(formatter)
                }
            } catch (e: Exception) {
                // The unparsed string is shown as-is rather than hiding the row.
                isoDate
            }
        }
        formatISODate(userInfo.v4UserChangable)
    }

    // The four tusagePn counters are added together, and formatBytes turns the total into one
    // unit-scaled figure.
    val pnTotalTraffic = userInfo.tusagePnDomIbytes + userInfo.tusagePnDomObytes +
        userInfo.tusagePnIntIbytes + userInfo.tusagePnIntObytes

    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = MaterialTheme.colorScheme.surfaceContainerLow,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = stringResource(R.string.account_data_plan_icon_desc),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = when (userInfo.v4User) {
                        // Only 0 and 1 have their own plan labels; any other value shows the
                        // unknown-status text.
                        0 -> stringResource(R.string.data_plan_type_ppt)
                        1 -> stringResource(R.string.data_plan_type_sub)
                        else -> stringResource(R.string.unknown_status)
                    },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // Always show current month traffic
            AccountDetail(
                stringResource(R.string.account_current_month_traffic_label),
                formatBytes(pnTotalTraffic)
            )

            // Voucher rows appear only for plan type 1, and a null voucher shows the no-voucher
            // text instead.
            if (userInfo.v4User == 1) { // Voucher Plan specific details
                userInfo.voucher?.let { voucher ->
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))

                    // Display Voucher Plan Details
                    val planDetails = when (voucher.planType) {
                        // Each known planType picks a price, speed and traffic string resource in
                        // that order; any value outside 1–4 gives null and the generic
                        // unknown-details line.
                        1 -> Triple(R.string.voucher_plan_1_price, R.string.voucher_plan_1_speed, R.string.voucher_plan_1_traffic)
                        2 -> Triple(R.string.voucher_plan_2_price, R.string.voucher_plan_2_speed, R.string.voucher_plan_2_traffic)
                        3 -> Triple(R.string.voucher_plan_3_price, R.string.voucher_plan_3_speed, R.string.voucher_plan_3_traffic)
                        4 -> Triple(R.string.voucher_plan_4_price, R.string.voucher_plan_4_speed, R.string.voucher_plan_4_traffic)
                        else -> null
                    }

                    if (planDetails != null) {
                        AccountDetail(stringResource(R.string.account_voucher_price_label), stringResource(planDetails.first))
                        AccountDetail(stringResource(R.string.account_voucher_speed_limit_label), stringResource(planDetails.second))
                        AccountDetail(stringResource(R.string.account_voucher_monthly_traffic_label), stringResource(planDetails.third))
                    } else {
                        Text(stringResource(R.string.voucher_plan_unknown_details), style = MaterialTheme.typography.bodyMedium)
                    }

                    // Display Voucher Expiry Date
                    val expiryDate = remember(userInfo) {
                        // Zero or negative seconds mean no expiry row. A positive value counts
                        // from now, and remember keyed on userInfo fixes that moment until
                        // userInfo changes, so 3600 always shows one hour after that moment.
                        val expiresSeconds = voucher.expireInSecs.takeIf { it > 0 }
                        if (expiresSeconds != null) Instant.now().plusSeconds(expiresSeconds.toLong()) else null
                    }
                    expiryDate?.let { date ->
                        AccountDetail(
                            stringResource(R.string.account_voucher_expiry_label),
                            DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM).withLocale(locale).format(date.atZone(ZoneId.systemDefault()))
                        )
                    }

                } ?: run {
                    Text(
                        text = stringResource(R.string.account_no_voucher),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }

            // Change Plan Button & Next Change Date
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    text = displayNextChangeDate?.let {
                        // The prefix is trimmed and joined with exactly one space, so resources
                        // that end in a space don't produce a double space.
                        stringResource(R.string.account_data_plan_change_available_prefix).trim() + " " + it
                    } ?: stringResource(R.string.account_data_plan_change_date_unavailable),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Horizontal padding is zero so the button text lines up with the card's left
                // edge.
                TextButton(
                    onClick = onChangePlan,
                    colors = ButtonDefaults.textButtonColors(contentColor = accountAccentColor()),
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 10.dp),
                ) {
                    Text("Change Data Plan")
                }
            }
        }
    }
}

@Composable
private fun AccountDetail(label: String, value: String) {
    FlowRow(
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Trailing ASCII colons, full-width colons and spaces are removed, so both "Price:" and
        // "Price" render as "Price".
        Text(
            text = label.trimEnd(':', '：', ' '),
            modifier = Modifier.padding(end = 16.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Medium,
        )
    }
}

// Formats a byte count using binary (1024-based) units
private fun formatBytes(bytes: Long): String {
    // Long.MIN_VALUE has no positive counterpart, so it is clamped to MAX_VALUE for the size
    // comparison.
    val absBytes = if (bytes == Long.MIN_VALUE) Long.MAX_VALUE else abs(bytes)
    if (absBytes < 1024) {
        // Below 1024 the exact count keeps its sign, e.g. 500 gives "500 B".
        return "$bytes B"
    }
    var value = absBytes
    // The iterator starts on 'K', the unit used when the loop makes no shift.
    val ci = StringCharacterIterator("KMGTPE") // Kilo, Mega, Giga, Tera, Peta, Exa
    var i = 40
    // The constant shifted right by i is about 1023.95 × 2^(50−i), so a value moves up a unit only
    // once it would not round to 1024.0. For example, 1536 is below 1,048,524 and prints "1.5 KB",
    // while 3,145,728 shifts once to 3072 on 'M' and prints "3.0 MB".
    while (i >= 0 && absBytes > 0xfffccccccccccccL shr i) { // Check boundary for next unit
        value = value shr 10
        ci.next()
        i -= 10
    }
    // The sign of the input is restored after scaling the absolute value.
    value *= bytes.sign.toLong()
    // The last unit step is done here in floating point for one decimal place, and String.format
    // uses the default locale's decimal separator.
    return String.format("%.1f %cB", value / 1024.0, ci.current())
}
