/*
 * Shows ranked route options toward the candidate snapshot's destination hint and lets the user
 * pick one. The screen composable collects the view model's candidate snapshot. It recalculates
 * paths off the main thread whenever that snapshot or a retry counter changes, then hands plain
 * values and callbacks to UiRecommendedPathsContent. That content shows a spinner, a retry prompt
 * or the ranked cards. Each card splits its route string into hops and is disabled when a known
 * hop server is not enabled for the user; choosing an enabled card writes the path into the
 * candidate snapshot and navigates back.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.singleton.ShortestPathEntry
import net.welvilin.vpn.ng.singleton.SingletonShortest
import net.welvilin.vpn.ng.singleton.SingletonStaticNodes
import net.welvilin.vpn.ng.ui_model.UiModelAppView

/**
 * Owns the screen's state: the snapshot from the view model, the calculation result, a loading
 * flag and a retry counter. The list UI is delegated to UiRecommendedPathsContent.
 */
@Composable
fun UiMainDashboardSnapshotNodeSelectionDestinationHintPathRecommendationScreen(
    viewModel: UiModelAppView,
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    // The State object is kept besides the delegated value and passed to the calculation, so the
    // calculation reads the snapshot current when it runs rather than a value captured at
    // composition.
    val candidateSnapshotState = viewModel.candidateSnapshot.collectAsState()
    val candidateSnapshot by candidateSnapshotState
    // Starts true so the first frame shows the spinner before the effect has run.
    val isCalculating = remember { mutableStateOf(true) }
    // Remembered across recompositions, so the last result stays in place until a new calculation
    // replaces it.
    val recommendedPaths = remember { mutableStateOf<List<ShortestPathEntry>>(emptyList()) }
    // Route data handed to the path calculation; the static node cache below resolves a sid to its
    // server fields for the enablement check.
    val nodeConnectionData = SingletonShortest.getInstance()
    val staticNodeCache = SingletonStaticNodes.getInstance()
    // Only used as a LaunchedEffect key: incrementing it restarts the calculation even when the
    // candidate snapshot has not changed.
    val calculationAttempt = remember { mutableIntStateOf(0) }

    // A path is usable unless one of its known hops is disabled for the user
    fun isPathEnabled(path: ShortestPathEntry): Boolean {
        // Both hops must pass. A sid with no cached node counts as enabled, so unknown hops never
        // lock a path. For example, a known but disabled primary with an unknown secondary makes
        // all() return false.
        return listOf(path.pathSidPrimary, path.pathSidSecondary).all { sid ->
            val staticNode = staticNodeCache.getStaticNodeBySid(sid) ?: return@all true
            // The view model's check takes a SerializableStaticNodeInfo, so one is built from the
            // cached node's location, sid and addresses.
            viewModel.isServerEnabledForUI(
                SerializableStaticNodeInfo(
                    staticNode.location,
                    staticNode.sid,
                    ip = staticNode.ip,
                    privateIP = staticNode.privateIP
                )
            )
        }
    }

    // Re-checks enablement so a click that reaches a disabled card does nothing. The snapshot is
    // updated before navigateUp so the screen returned to already sees the chosen path.
    fun selectRecommendedPath(path: ShortestPathEntry) {
        if (isPathEnabled(path)) {
            viewModel.updateCandidateSnapshotWithRecommendedPath(path)
            navController.navigateUp()
        }
    }

    // Keyed on both the snapshot and the retry counter. A change to either cancels the running
    // calculation and starts a new one.
    LaunchedEffect(candidateSnapshot, calculationAttempt.intValue) {
        // Reset on every run so a retry or a snapshot change shows the spinner again instead of
        // the previous list or failure.
        isCalculating.value = true
        // The calculation runs on the IO dispatcher, and the result is assigned after withContext
        // returns to the effect's own context.
        recommendedPaths.value = withContext(Dispatchers.IO) {
            // With no candidate snapshot there is nothing to route, and any failed or empty
            // calculation gives an empty list, which the content shows with a retry button.
            calculateCandidateShortestPaths(nodeConnectionData, candidateSnapshotState)
        }
        // Only reached when the calculation completes. If a key change cancels this run, the
        // restarted effect sets the flag again.
        isCalculating.value = false
    }

    val config = candidateSnapshot
    // A missing snapshot or destination hint gives an empty destination string instead of null.
    val destination = config?.destinationHint?.location.orEmpty()
    val mode = config?.nodeMode
    val paths = recommendedPaths.value
    val calculating = isCalculating.value

    // The content receives only plain values and lambdas, so it has no reference to the view model
    // or the navigation controller.
    UiRecommendedPathsContent(
        destination = destination,
        mode = mode,
        paths = paths,
        isCalculating = calculating,
        isPathEnabled = ::isPathEnabled,
        onSelect = { selectRecommendedPath(it) },
        onRetry = { calculationAttempt.intValue += 1 },
        modifier = modifier
    )
}

/**
 * Lays out the header, then exactly one of three states: calculating, empty result with a retry
 * button, or the summary, ranked cards and footer.
 */
@Composable
fun UiRecommendedPathsContent(
    destination: String,
    mode: SerializableSnapshotNodeMode?,
    paths: List<ShortestPathEntry>,
    isCalculating: Boolean,
    isPathEnabled: (ShortestPathEntry) -> Boolean,
    onSelect: (ShortestPathEntry) -> Unit,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colorScheme = MaterialTheme.colorScheme
    // Luminance below 0.5 is treated as dark. A near-black surface (luminance about 0.02) picks
    // the light accent so it contrasts with the background.
    val isDarkTheme = colorScheme.surface.luminance() < 0.5f
    val accent = colorResource(
        id = if (isDarkTheme) {
            R.color.welvilin_light
        } else {
            R.color.welvilin_dark
        }
    )

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .background(colorScheme.surfaceContainerLow)
            .testTag("path-picker-list"),
        contentPadding = PaddingValues(
            start = 16.dp,
            top = 16.dp,
            end = 16.dp,
            bottom = 24.dp
        ),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header item is always first, whatever the calculation state.
        item {
            RecommendedPathsItem(
                mode,
                accent,
                destination,
                colorScheme
            )
        }
        // Checking isCalculating first means neither an old empty list (failure message) nor an
        // old non-empty list shows while a new calculation is running.
        if (isCalculating) {
            item { PathCalculationStatus(true, onRetry, accent) }
        } else if (paths.isEmpty()) {
            item { PathCalculationStatus(false, onRetry, accent) }
        } else {
            item { recommendedPathsSummary(paths, colorScheme) }
            // Rank is the 1-based list position, so the order of the paths list decides which card
            // is ranked first.
            itemsIndexed(paths) { index, path ->
                UiRecommendedPathCard(
                    path = path,
                    rank = index + 1,
                    isEnabled = isPathEnabled(path),
                    accent = accent,
                    onClick = { onSelect(path) }
                )
            }
            item { recommendedPathsFooter(colorScheme) }
        }
    }
}

/**
 * One route card. It shows the rank, the expected latency with its deviation, and the numbered
 * hops; disabled paths get a lock note instead of the forward arrow.
 */
@Composable
internal fun UiRecommendedPathCard(
    path: ShortestPathEntry,
    rank: Int,
    isEnabled: Boolean,
    accent: Color,
    onClick: () -> Unit
) {
    val colors = MaterialTheme.colorScheme
    // Only the top-ranked path is highlighted, and only when it can be used
    val best = rank == 1 && isEnabled
    // The first locale of the configuration is passed to serverLabel, and it is also a remember
    // key, so the hop labels are rebuilt when the locale changes.
    val locale = LocalConfiguration.current.locales[0]
    // Split the route on any arrow notation and keep the named hops
    val hops = remember(path.path, locale) {
        // The three alternatives cover an HTML entity, the Unicode arrow and an ASCII arrow. For
        // example, "A -> B → C" splits into three pieces. Pieces whose label name is blank, such
        // as the empty piece after a trailing arrow, are dropped by the filter.
        Regex("&rarr;|\u2192|->").split(path.path)
            .map { serverLabel(it.trim(), locale) }
            .filter { it.name.isNotBlank() }
    }
    // Gives accessibility services a select label for the card's click. A null action leaves the
    // Card's own onClick as the behaviour.
    val selectLabel = stringResource(R.string.path_picker_select)

    // enabled = false blocks clicks and switches to the disabled colors set below.
    Card(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("path-picker-route-$rank")
            .semantics { onClick(label = selectLabel, action = null) },
        enabled = isEnabled,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = colors.surface,
            contentColor = colors.onSurface,
            disabledContainerColor = colors.surface,
            disabledContentColor = colors.onSurfaceVariant
        ),
        border = BorderStroke(
            1.dp,
            if (best) {
                // The accent border marks the best card; all others get the faint outline variant.
                accent.copy(alpha = 0.55f)
            } else {
                colors.outlineVariant.copy(alpha = 0.6f)
            }
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Text(
                        text = stringResource(R.string.path_picker_rank, rank),
                        color = if (best) accent else colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelLarge
                    )
                    if (best) {
                        Text(
                            text = stringResource(R.string.path_picker_best),
                            color = accent,
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium
                        )
                    }
                }
                Column(
                    horizontalAlignment = Alignment.End,
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    // Latency is shown only when it is finite and positive. NaN, infinity, 0.0 or
                    // a negative value show the pending text instead; for example, 0.0 shows as
                    // pending.
                    Text(
                        text = if (path.expectedRttavg.isFinite() && path.expectedRttavg > 0.0) {
                            stringResource(R.string.path_picker_milliseconds, path.expectedRttavg)
                        } else {
                            stringResource(R.string.servers_ping_pending)
                        },
                        color = if (best) accent else LocalContentColor.current,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleLarge
                    )
                    // Unlike the latency, a deviation of exactly 0.0 is still shown; only NaN,
                    // infinity and negative values hide the line.
                    if (path.expectedRttstd.isFinite() && path.expectedRttstd >= 0.0) {
                        Text(
                            text = stringResource(R.string.path_picker_deviation, path.expectedRttstd),
                            color = colors.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    // Hops are numbered from 1 in list order, and a connector line is drawn before
                    // every hop except the first.
                    hops.forEachIndexed { index, label ->
                        if (index > 0) {
                            // Connector line between consecutive hops
                            Box(
                                modifier = Modifier
                                    .padding(start = 13.dp)
                                    .width(1.dp)
                                    .height(8.dp)
                                    .background(colors.outlineVariant)
                            )
                        }
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            Surface(
                                shape = RoundedCornerShape(6.dp),
                                color = colors.surfaceContainer
                            ) {
                                Text(
                                    text = (index + 1).toString(),
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                    color = colors.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                            Text(
                                text = label.name,
                                modifier = Modifier.weight(1f),
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
                // The forward arrow appears only on enabled cards; disabled cards get the lock row
                // below instead.
                if (isEnabled) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = accent
                    )
                }
            }
            // A disabled card explains itself with a lock icon and the credits-required text.
            if (!isEnabled) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    Icon(
                        imageVector = Icons.Outlined.Lock,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = colors.onSurfaceVariant
                    )
                    Text(
                        text = stringResource(R.string.credits_required),
                        color = colors.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }
    }
}

/**
 * One status block serves both the loading state and the empty-result state; isCalculating picks
 * the icon, the title and whether retry is shown.
 */
@Composable
internal fun PathCalculationStatus(
    isCalculating: Boolean,
    onRetry: () -> Unit,
    accent: Color
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Surface(
            shape = CircleShape,
            color = accent.copy(alpha = 0.08f)
        ) {
            Box(
                modifier = Modifier.size(72.dp),
                contentAlignment = Alignment.Center
            ) {
                // A spinner while calculating; otherwise a refresh icon that goes with the failure
                // message.
                if (isCalculating) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(32.dp),
                        color = accent,
                        strokeWidth = 3.dp
                    )
                } else {
                    Icon(
                        imageVector = Icons.Outlined.Refresh,
                        contentDescription = null,
                        modifier = Modifier.size(32.dp),
                        tint = accent
                    )
                }
            }
        }
        Text(
            text = stringResource(
                if (isCalculating) {
                    R.string.calculating_optimal_path
                } else {
                    R.string.path_calculation_failed
                }
            ),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        // The hint and the retry button appear only in the failure state, so there is no retry
        // while a calculation is running.
        if (!isCalculating) {
            Text(
                text = stringResource(R.string.check_network_and_retry),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium
            )
            OutlinedButton(
                onClick = onRetry,
                modifier = Modifier.testTag("path-picker-retry")
            ) {
                Text(stringResource(R.string.retry))
            }
        }
    }
}

/**
 * Header above the cards: the number of paths, plus column labels matching the rank on the left
 * and the latency on the right of each card.
 */
@Composable
private fun recommendedPathsSummary(paths: List<ShortestPathEntry>, colors: ColorScheme) {
    Column(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The count comes from the same list that produces the cards, so it always matches the
        // number of cards shown.
        Text(
            text = stringResource(R.string.path_picker_count, paths.size),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        // Column labels for the cards below: the rank on the left, the expected latency on the
        // right.
        Row(modifier = Modifier.fillMaxWidth()) {
            Text(
                text = stringResource(R.string.path_picker_order),
                modifier = Modifier.weight(1f),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            Text(
                text = stringResource(R.string.path_picker_rtt),
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * Help text shown after the last card; it appears only when at least one path is listed.
 */
@Composable
private fun recommendedPathsFooter(colors: ColorScheme) {
    Text(
        text = stringResource(R.string.path_picker_estimate_help),
        modifier = Modifier.padding(horizontal = 4.dp),
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
