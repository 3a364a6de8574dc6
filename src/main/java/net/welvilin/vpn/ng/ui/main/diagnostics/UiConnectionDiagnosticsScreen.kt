/*
 * Renders the results of a connection check held by the view model's `connectionDiagnostics`
 * object and reports to that object whether the screen is showing. `UiConnectionDiagnosticsScreen`
 * gathers the state, lifecycle, navigation and system-settings wiring, then hands plain values and
 * callbacks to `UiConnectionDiagnosticsContent`. `UiConnectionDiagnosticsContent` draws a summary,
 * one card per finding and a pinned bottom bar, and keeps only its own scroll position.
 * `rememberFindings` decides the card order, and `diagnosticDescription` turns each
 * `DiagnosticCode` into its description string. The visible flag goes true on every resume and
 * false on every pause or removal, so the two calls always come in pairs.
 */
package net.welvilin.vpn.ng.ui.main.diagnostics

import android.content.ActivityNotFoundException
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.DiagnosticCheck
import net.welvilin.vpn.ng.diagnostics.DiagnosticCode
import net.welvilin.vpn.ng.diagnostics.DiagnosticFinding
import net.welvilin.vpn.ng.diagnostics.DiagnosticOutcome
import net.welvilin.vpn.ng.diagnostics.DiagnosticState
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Stateful entry point: it reads the diagnostics object, collects its state and builds the four
 * callbacks. All drawing is left to the stateless content function below.
 */
@Composable
fun UiConnectionDiagnosticsScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    snackbar: SnackbarHostState,
    modifier: Modifier = Modifier
) {
    // The state flow is collected as Compose state, so each new `DiagnosticState` it emits
    // recomposes the content below with the new value.
    val diagnostics = viewModel.connectionDiagnostics
    val state by diagnostics.state.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Keyed on the diagnostics instance, so a new instance restarts the effect. Visibility is set
    // true on each resume, and `onPauseOrDispose` sets it false both when the screen is paused and
    // when it leaves composition.
    LifecycleResumeEffect(diagnostics) {
        diagnostics.setVisible(true)
        onPauseOrDispose {
            diagnostics.setVisible(false)
        }
    }

    UiConnectionDiagnosticsContent(
        state = state,
        onRetry = diagnostics::refresh,
        onReport = {
            navController.navigate("ReportProblem") {
                // With `launchSingleTop`, a repeated tap while "ReportProblem" is already the top
                // destination reuses that entry instead of stacking a second copy.
                launchSingleTop = true
            }
        },
        onHome = {
            navController.popBackStack("Dashboard", inclusive = false)
        },
        onNetworkSettings = {
            try {
                // Not every device has an activity for the wireless settings action, so the start
                // is wrapped to catch `ActivityNotFoundException`.
                context.startActivity(Intent(Settings.ACTION_WIRELESS_SETTINGS))
            } catch (e: ActivityNotFoundException) {
                // `showSnackbar` suspends, but the click callback does not, so it is launched in
                // the scope tied to this composition.
                scope.launch {
                    snackbar.showSnackbar(
                        context.getString(R.string.diagnostic_settings_unavailable)
                    )
                }
            }
        },
        modifier = modifier
    )
}

/**
 * Takes only state and callbacks and holds no state of its own beyond scroll position, so the same
 * state always draws the same layout. The test tags on the summary, cards and buttons let UI tests
 * find each part.
 */
@Composable
fun UiConnectionDiagnosticsContent(
    state: DiagnosticState,
    onRetry: () -> Unit,
    onReport: () -> Unit,
    onHome: () -> Unit,
    onNetworkSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The theme is treated as dark when the surface luminance is below 0.5. For example, a black
    // surface has luminance 0, which counts as dark and selects the light brand color so it
    // contrasts with that surface.
    val darkTheme = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val brand = colorResource(if (darkTheme) R.color.welvilin_light else R.color.welvilin_dark)
    val scrollState = rememberScrollState()

    // Runs again whenever `checkedAt` changes, and each new check result scrolls the list back to
    // the top, where the summary is. A null `checkedAt` means no check has finished yet, so
    // nothing scrolls.
    LaunchedEffect(state.checkedAt) {
        if (state.checkedAt != null) scrollState.animateScrollTo(0)
    }

    val findings = rememberFindings(state)
    // Only a finished check, one that is not running and has a `checkedAt`, picks between the
    // attention and complete texts. Every other case, including the case where no check has
    // happened yet, shows the running text.
    val statusText = when {
        !state.running && state.checkedAt != null -> {
            if (state.needsAttention) R.string.diagnostic_attention else R.string.diagnostic_complete
        }
        else -> R.string.diagnostic_running
    }

    // A local theme swaps `primary` for the brand color, so `colorScheme.primary` below, used for
    // PASS tinting and the filled button, is the brand color. `onPrimary` is set per theme to keep
    // button text readable.
    MaterialTheme(
        colorScheme = MaterialTheme.colorScheme.copy(
            primary = brand,
            onPrimary = if (darkTheme) Color(0xFF052844) else Color.White
        )
    ) {
        Column(
            modifier = modifier
                .fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // `weight(1f)` gives the scrolling column all the height the bottom bar does not use,
            // which keeps that bar pinned at the bottom of the screen.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(scrollState)
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(statusText),
                    style = MaterialTheme.typography.headlineSmall,
                    modifier = Modifier.testTag("diagnostic-summary")
                )
                Text(
                    text = stringResource(R.string.diagnostic_help),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Each card's test tag is built from the string form of `finding.check`, such as
                // "diagnostic-DNS".
                findings.forEach { finding ->
                    OutlinedCard(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag("diagnostic-${finding.check}")
                    ) {
                        // PASS uses the brand primary, FAIL and WARNING share the error color, and
                        // CHECKING, SKIPPED and INFO fall to the muted variant color.
                        val color = when (finding.outcome) {
                            DiagnosticOutcome.PASS -> MaterialTheme.colorScheme.primary
                            DiagnosticOutcome.FAIL,
                            DiagnosticOutcome.WARNING -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.onSurfaceVariant
                        }
                        Row(
                            modifier = Modifier.padding(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A CHECKING finding shows a spinner instead of an icon. So in the
                            // icon branch the `else` arm covers only SKIPPED and INFO, which both
                            // get the info icon.
                            if (finding.outcome == DiagnosticOutcome.CHECKING) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(24.dp),
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Icon(
                                    imageVector = when (finding.outcome) {
                                        DiagnosticOutcome.PASS -> Icons.Outlined.CheckCircle
                                        DiagnosticOutcome.FAIL,
                                        DiagnosticOutcome.WARNING -> Icons.Outlined.Warning
                                        else -> Icons.Outlined.Info
                                    },
                                    contentDescription = null,
                                    tint = color,
                                    modifier = Modifier.size(24.dp)
                                )
                            }
                            Column(
                                modifier = Modifier.weight(1f),
                                verticalArrangement = Arrangement.spacedBy(6.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // These `when` expressions over enums must be exhaustive, so
                                // adding a new `DiagnosticCheck` or `DiagnosticOutcome` entry
                                // fails to compile until it is given a string here.
                                Text(
                                    text = stringResource(
                                        when (finding.check) {
                                            DiagnosticCheck.NETWORK -> R.string.diagnostic_network
                                            DiagnosticCheck.DNS -> R.string.diagnostic_dns
                                            DiagnosticCheck.WEB -> R.string.diagnostic_web
                                            DiagnosticCheck.VPN -> R.string.diagnostic_vpn
                                            DiagnosticCheck.EXIT -> R.string.diagnostic_exit
                                        }
                                    ),
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Text(
                                    text = stringResource(
                                        when (finding.outcome) {
                                            DiagnosticOutcome.PASS -> R.string.diagnostic_pass
                                            DiagnosticOutcome.FAIL -> R.string.diagnostic_fail
                                            DiagnosticOutcome.WARNING -> R.string.diagnostic_warning
                                            DiagnosticOutcome.CHECKING -> R.string.diagnostic_checking
                                            DiagnosticOutcome.SKIPPED -> R.string.diagnostic_skipped
                                            DiagnosticOutcome.INFO -> R.string.diagnostic_info
                                        }
                                    ),
                                    style = MaterialTheme.typography.labelMedium,
                                    color = color
                                )
                                // The description, detail and action button appear only when the
                                // finding has a code. A finding without a code shows just its
                                // title and outcome, and its detail is not shown even when it is
                                // set.
                                finding.code?.let { code ->
                                    Text(
                                        text = stringResource(diagnosticDescription(code)),
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                    // Null and blank details, including whitespace-only ones, are
                                    // dropped, so no empty text line is added to the card.
                                    finding.detail
                                        ?.takeIf(String::isNotBlank)
                                        ?.let {
                                            Text(
                                                text = it,
                                                style = MaterialTheme.typography.bodySmall,
                                                color = MaterialTheme.colorScheme.onSurfaceVariant
                                            )
                                        }
                                    // Network-side failures get a button that opens the system
                                    // network settings. VPN and exit-address problems get a button
                                    // that returns to the Dashboard. Ready, unknown, changing and
                                    // needs-* codes get no button.
                                    when (code) {
                                        DiagnosticCode.NETWORK_MISSING,
                                        DiagnosticCode.CAPTIVE_PORTAL,
                                        DiagnosticCode.DNS_FAILED,
                                        DiagnosticCode.WEB_FAILED -> {
                                            TextButton(
                                                onClick = onNetworkSettings,
                                                modifier = Modifier.testTag("diagnostic-network-settings")
                                            ) {
                                                Text(stringResource(R.string.diagnostic_network_settings))
                                            }
                                        }
                                        DiagnosticCode.VPN_DISCONNECTED,
                                        DiagnosticCode.VPN_INTERRUPTED,
                                        DiagnosticCode.VPN_FAILED,
                                        DiagnosticCode.EXIT_PER_APP,
                                        DiagnosticCode.EXIT_DIFFERENT -> {
                                            TextButton(
                                                onClick = onHome,
                                                modifier = Modifier.testTag("diagnostic-home")
                                            ) {
                                                Text(stringResource(R.string.diagnostic_home))
                                            }
                                        }
                                        else -> Unit
                                    }
                                }
                            }
                        }
                    }
                }
                Text(
                    text = stringResource(R.string.diagnostic_report_help),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // The bar sits outside the scrolling column, so Retry and Report stay visible however
            // long the findings list grows.
            Surface(shadowElevation = 3.dp) {
                Column(
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Disabled while a check is running, so this button cannot start `refresh`
                    // again until `running` is false. Its label switches to the checking text to
                    // match.
                    Button(
                        onClick = onRetry,
                        enabled = !state.running,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("diagnostic-retry")
                    ) {
                        Text(
                            text = stringResource(
                                if (state.running) R.string.diagnostic_checking
                                else R.string.diagnostic_retry
                            )
                        )
                    }
                    OutlinedButton(
                        onClick = onReport,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("diagnostic-report")
                    ) {
                        Text(stringResource(R.string.diagnostic_report))
                    }
                }
            }
        }
    }
}

// While a check is running the findings keep their order; afterwards the most severe come first.
@Composable
private fun rememberFindings(state: DiagnosticState): List<DiagnosticFinding> {
    // While running, the list is passed through untouched so the cards do not jump around as
    // results arrive.
    return if (state.running) state.findings else {
        // `sortedBy` is stable and returns a new list, so `state.findings` is left as it is, and
        // findings with the same outcome keep their original order. For example, [PASS net, FAIL
        // dns, WARNING exit, PASS web] ranks 4, 0, 1, 4 and becomes [dns, exit, net, web].
        val priority = state.findings.sortedBy {
            when (it.outcome) {
                DiagnosticOutcome.FAIL -> 0
                DiagnosticOutcome.WARNING -> 1
                DiagnosticOutcome.INFO -> 2
                DiagnosticOutcome.SKIPPED -> 3
                DiagnosticOutcome.PASS -> 4
                // CHECKING ranks last, so any finding still marked checking after the run ends
                // sinks below PASS.
                DiagnosticOutcome.CHECKING -> 5
            }
        }
        priority
    }
}

/**
 * Each code maps to its own description string. Because the `when` is exhaustive, a new
 * `DiagnosticCode` entry must be added here before the code compiles.
 */
private fun diagnosticDescription(code: DiagnosticCode): Int = when (code) {
    DiagnosticCode.NETWORK_READY -> R.string.diagnostic_network_ready
    DiagnosticCode.NETWORK_MISSING -> R.string.diagnostic_network_missing
    DiagnosticCode.CAPTIVE_PORTAL -> R.string.diagnostic_captive_portal
    DiagnosticCode.DNS_READY -> R.string.diagnostic_dns_ready
    DiagnosticCode.DNS_FAILED -> R.string.diagnostic_dns_failed
    DiagnosticCode.DNS_UNKNOWN -> R.string.diagnostic_dns_unknown
    DiagnosticCode.WEB_READY -> R.string.diagnostic_web_ready
    DiagnosticCode.WEB_FAILED -> R.string.diagnostic_web_failed
    DiagnosticCode.VPN_CONNECTED -> R.string.diagnostic_vpn_connected
    DiagnosticCode.VPN_DISCONNECTED -> R.string.diagnostic_vpn_disconnected
    DiagnosticCode.VPN_INTERRUPTED -> R.string.diagnostic_vpn_interrupted
    DiagnosticCode.VPN_FAILED -> R.string.diagnostic_vpn_failed
    DiagnosticCode.VPN_CHANGING -> R.string.diagnostic_vpn_changing
    DiagnosticCode.EXIT_MATCH -> R.string.diagnostic_exit_match
    DiagnosticCode.EXIT_DIFFERENT -> R.string.diagnostic_exit_different
    DiagnosticCode.EXIT_PER_APP -> R.string.diagnostic_exit_per_app
    DiagnosticCode.EXIT_UNKNOWN -> R.string.diagnostic_exit_unknown
    DiagnosticCode.NEEDS_NETWORK -> R.string.diagnostic_needs_network
    DiagnosticCode.NEEDS_CONNECTION -> R.string.diagnostic_needs_connection
    DiagnosticCode.NEEDS_RESPONSE -> R.string.diagnostic_needs_response
    DiagnosticCode.CONNECTION_CHANGING -> R.string.diagnostic_connection_changing
}
