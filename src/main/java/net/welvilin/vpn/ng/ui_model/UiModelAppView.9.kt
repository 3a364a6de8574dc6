package net.welvilin.vpn.ng.ui_model

import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.requiresPaidAccess
import net.welvilin.vpn.ng.serializable.usesSecondaryServer
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.ConnectionChangePhase
import net.welvilin.vpn.ng.tunnel.ConnectionChangeProgress
import net.welvilin.vpn.ng.tunnel.RouteFailure
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.runConnectionChange

class UiModelAppView(
    application: MainApplication,
    private val dependencies: AppViewDependencies,
) : AndroidViewModel(application) {
    val app = application
    private val connectionChangeMutex = Mutex()
    private val _connectionProgress = MutableStateFlow<ConnectionChangeProgress?>(null)

    /** Previous and current snapshot of the last applied connection change. */
    private val _connectionChange = MutableStateFlow<ConnectionChange?>(null)

    /** All available service snapshot configs. */
    private val _availableSnapshots = MutableStateFlow<List<SerializableSnapshotConfig>>(listOf())

    /**
     * The currently active service configuration snapshot.
     */
    private val _activeSnapshot: MutableStateFlow<SerializableSnapshotConfig?> = MutableStateFlow(
        null
    )

    private val automaticRouteState: StateFlow<AutomaticRouteState> = dependencies.shortest.state

    /** Applies connection change in strict order and locked against concurrent changes. */
    suspend fun applyConnection(
        snapshot: SerializableSnapshotConfig,
        reconnect: Boolean = false,
        expectedCurrent: SerializableSnapshotConfig? = null,
        trackPreparation: Boolean = true,
    ): Pair<Boolean, String> = connectionChangeMutex.withLock {
        // An undo only applies while the active snapshot still equals the one it expects. If
        // another change has landed since then, the call fails without touching any state.
        if (expectedCurrent != null && _activeSnapshot.value != expectedCurrent) {
            return@withLock false to app.getString(R.string.workflow_undo_unavailable)
        }
        // These values are captured before any step runs so that a failed save can roll back to
        // them.
        val previous = _activeSnapshot.value
        val availableSnapshots = _availableSnapshots.value
        val previousRoute = automaticRouteState.value
        // Route state prepared for the snapshot, shared by the change steps.
        var prepared: AutomaticRouteState? = null

        suspend fun prepareRoute(): Pair<Boolean, String> {
            if (trackPreparation) app.vpnJourney.start(JourneyStage.VPN_ROUTE)
            prepared = dependencies.shortest.prepareSnapshot(snapshot) { candidate ->
                _connectionProgress.value =
                    ConnectionChangeProgress(ConnectionChangePhase.PREPARING, candidate)
            }
            // The callback above sets prepared before this line runs.
            val ready = prepared!!.isReadyFor(snapshot)
            if (trackPreparation) {
                if (ready) {
                    app.vpnJourney.complete()
                } else {
                    app.vpnJourney.finish(
                        JourneyOutcome.FAILED,
                        routeJourneyReason(prepared!!.failure),
                    )
                }
            }
            if (ready) return true to ""
            // The failure message depends on whether the tunnel is still connected afterwards. If
            // it is, the earlier connection was kept.
            val status = app.tunnelConnection.status.value
            return false to app.getString(
                if (status.phase == TunnelPhase.CONNECTED) {
                    R.string.connection_prepare_failed_kept
                } else {
                    R.string.connection_failed
                },
            )
        }

        try {
            // The step lambdas are passed in this order: validate, suspend the tunnel, an extra
            // route preparation only when reconnecting, route preparation, connect, then save.
            return@withLock runConnectionChange(
                reconnect,
                {
                    if (trackPreparation) app.vpnJourney.start(JourneyStage.VPN_VALIDATE)
                    validateConnectionSettings(snapshot).also { validation ->
                        if (!trackPreparation) return@also
                        if (validation.first) app.vpnJourney.complete() else {
                            app.vpnJourney.finish(JourneyOutcome.FAILED, validationJourneyReason(snapshot))
                        }
                    }
                },
                { app.tunnelConnection.suspend(reconnect) },
                { if (reconnect) prepareRoute() else true to "" },
                { prepareRoute() },
                { app.tunnelConnection.connect() },
                {
                    // The snapshot becomes active only once it has been persisted. A failed save
                    // restores the previous snapshot and the previous route state.
                    if (app.uiStateStorage.saveUiState(snapshot, availableSnapshots)) {
                        _activeSnapshot.value = snapshot
                        true
                    } else {
                        _activeSnapshot.value = previous
                        dependencies.shortest.restore(previousRoute)
                        false
                    }
                },
            ).also { result ->
                if (result.first && previous != _activeSnapshot.value) {
                    _connectionChange.value =
                        ConnectionChange(previous, _activeSnapshot.value!!)
                }
                if (trackPreparation && !result.first) {
                    app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.UNKNOWN)
                }
            }
        } catch (error: CancellationException) {
            if (trackPreparation) {
                app.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
            }
            throw error
        } catch (error: Exception) {
            if (trackPreparation) {
                app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.UNKNOWN)
            }
            throw error
        } finally {
            // Progress is cleared on every exit path, including failures and cancellation.
            _connectionProgress.value = null
        }
    }

    private fun routeJourneyReason(failure: RouteFailure): JourneyReason = when (failure) {
        RouteFailure.MEASUREMENT -> JourneyReason.ROUTE_MEASUREMENT
        RouteFailure.SYNC -> JourneyReason.ROUTE_SYNC
        RouteFailure.ROUTE -> JourneyReason.ROUTE_UNAVAILABLE
    }

    /**
     * A set freeVpnServer always maps to CONFIG_INVALID. Otherwise missing credits for a paid node
     * mode, or a disabled server in use, map to ACCOUNT_REQUIRED. Here && binds tighter than ||.
     */
    private fun validationJourneyReason(snapshot: SerializableSnapshotConfig): JourneyReason = when {
        snapshot.freeVpnServer != null -> JourneyReason.CONFIG_INVALID
        !isCreditsValid() && snapshot.nodeMode.requiresPaidAccess ||
            !isServerEnabled(snapshot.selectedPrimaryServer) ||
            snapshot.usesSecondaryServer && !isServerEnabled(snapshot.selectedSecondaryServer) -> {
            JourneyReason.ACCOUNT_REQUIRED
        }
        else -> JourneyReason.CONFIG_INVALID
    }

    suspend fun prepareInitialConnection(
        snapshot: SerializableSnapshotConfig,
        onSaved: (Boolean) -> Unit,
    ): Pair<Boolean, String> {
        // This opens the journey that the stages in applyConnection report into.
        app.vpnJourney.begin()
        return try {
            val result = applyConnection(
                snapshot = snapshot,
                trackPreparation = true,
            ).also { onSaved(it.first) }
            if (!result.first) return result
            // A successful change can still leave no active snapshot. That case is reported as a
            // missing server choice.
            val saved = _activeSnapshot.value ?: run {
                app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.CONFIG_INVALID)
                return false to app.getString(R.string.connection_choose_server)
            }
            awaitPreparedConnectionRoute(saved)
        } catch (error: CancellationException) {
            app.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
            throw error
        } catch (error: Exception) {
            app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.UNKNOWN)
            throw error
        }
    }

    /**
     * This records a validation stage that fails at once with ACCOUNT_REQUIRED.
     */
    fun recordConnectionAccountGate() {
        app.vpnJourney.start(JourneyStage.VPN_VALIDATE)
        app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.ACCOUNT_REQUIRED)
    }
}
