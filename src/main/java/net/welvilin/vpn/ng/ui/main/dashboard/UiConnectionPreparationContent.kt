/*
 * Shows which step the automatic route preparation is in, with a progress bar and a button to stop
 * waiting. Every recomposition reads the phase from routeState. The measuring, syncing and
 * calculating phases each get their own text, and any other phase gets a generic wait message. The
 * bar shows real progress only while servers are being measured against a known total. The column
 * scrolls, so the button stays reachable on short screens.
 */
package net.welvilin.vpn.ng.ui.main.dashboard

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.tunnel.AutomaticRoutePhase
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState

/**
 * Shown by the setup while the new connection is saved and its route prepared. Once [settingsSaved]
 * the preparation carries on without this screen, so [onLater] only stops waiting for it.
 */
@Composable
internal fun UiConnectionPreparationContent(
    routeState: AutomaticRouteState,
    settingsSaved: Boolean,
    onLater: () -> Unit,
) {
    // The phase is read once so that the step text and the choice of bar come from the same value.
    val phase = routeState.phase
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        Text(stringResource(R.string.route_prepare_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.route_prepare_help))
        Text(
            stringResource(
                when (phase) {
                    // Every phase not named in these three branches falls to the generic wait
                    // text.
                    AutomaticRoutePhase.MEASURING -> R.string.route_prepare_measure
                    AutomaticRoutePhase.SYNCING -> R.string.route_prepare_upload
                    AutomaticRoutePhase.CALCULATING -> R.string.route_prepare_find
                    else -> R.string.connection_change_wait
                }
            )
        )
        // As in UiConnectionChangeProgress, only a measurement with a known total gets the
        // determinate bar.
        if (phase == AutomaticRoutePhase.MEASURING && routeState.totalServers > 0) {
            // The fraction is checked servers over total servers. Example: 3 of 12 gives 0.25.
            // coerceIn keeps the bar between 0 and 1 even if the checked count runs past the
            // total.
            LinearProgressIndicator(
                progress = { (routeState.checkedServers.toFloat() / routeState.totalServers).coerceIn(0f, 1f) },
                modifier = Modifier.fillMaxWidth(),
            )
            Text(stringResource(R.string.route_prepare_count, routeState.checkedServers, routeState.totalServers))
        } else {
            // An indeterminate bar covers every other phase, and also measuring while the total is
            // still 0. That case never reaches the division above.
            LinearProgressIndicator(Modifier.fillMaxWidth())
        }
        // The background note appears only after the settings are saved, which is when preparation
        // goes on without this screen.
        if (settingsSaved) Text(stringResource(R.string.route_prepare_background_help))
        // The button looks and acts the same whether or not the settings are saved. It only calls
        // onLater, with its label taken from a shared singleton.
        OutlinedButton(
            onClick = onLater,
            modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
            content = UiConnectionPreparationContentSingletons.prepareLaterLabel,
        )
    }
}
