/*
 * Turns a snapshot into automatic routes on a background coroutine and publishes each stage as an
 * AutomaticRouteState through a state flow. refresh bumps a generation counter, cancels the
 * previous job, and launches one that runs the optional prepare step with progress reports, then
 * calculate under a timeout. activate installs an already ready state directly. Every write from a
 * job happens under the instance lock and only while its captured generation is current, so a
 * superseded request's results are dropped.
 */
package net.welvilin.vpn.ng.tunnel

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode
import net.welvilin.vpn.ng.serializable.needsDestination
import net.welvilin.vpn.ng.serializable.requiresAutomaticRoutes

class AutomaticRouteResolver(
    private val scope: CoroutineScope,
    private val calculate: suspend (SerializableSnapshotConfig, Boolean) -> AutomaticRoutes,
    private val onError: (Exception) -> Unit = {},
    private val prepare: (
        suspend (
            SerializableSnapshotConfig,
            Boolean,
            (RoutePreparationProgress) -> Unit,
        ) -> Unit
    )? = null,
) {
    private var job: Job? = null
    // Incremented by each activate and refresh. A job writes state only while its captured value
    // still matches, so newer calls invalidate it even before cancellation takes effect.
    private var generation = 0L
    // Last READY snapshot and routes. A forced refresh of an equal snapshot compares against them,
    // and a different snapshot clears them.
    private var lastReady: Pair<SerializableSnapshotConfig, AutomaticRoutes>? = null
    private val mutableState = MutableStateFlow(AutomaticRouteState())

    val state: StateFlow<AutomaticRouteState> = mutableState.asStateFlow()

    @Synchronized
    fun activate(prepared: AutomaticRouteState) {
        val snapshot = prepared.snapshot
        // The state must carry a snapshot and pass isReadyFor for it. Otherwise this throws before
        // anything changes.
        require(snapshot != null && prepared.isReadyFor(snapshot))
        generation += 1
        job?.cancel()
        mutableState.value = prepared
        lastReady = prepared.routes?.let { snapshot to it }
    }

    @Synchronized
    fun refresh(
        snapshot: SerializableSnapshotConfig?,
        forceRefresh: Boolean = false,
    ) {
        generation += 1
        val request = generation
        // Captured before lastReady may be cleared below, and only for an equal snapshot. A new
        // snapshot gives null, so its outcome is NONE.
        val previousRoutes = lastReady?.takeIf { it.first == snapshot }?.second
        if (lastReady?.first != snapshot) lastReady = null
        job?.cancel()
        val preparing = snapshot?.requiresAutomaticRoutes == true
        // Order matters: a snapshot needing a destination stops at NEEDS_DESTINATION before any
        // work. Otherwise the first phase is MEASURING when a prepare step exists and CALCULATING
        // when it does not.
        val phase =
            when {
                !preparing -> AutomaticRoutePhase.NOT_REQUIRED
                snapshot.needsDestination -> AutomaticRoutePhase.NEEDS_DESTINATION
                prepare != null -> AutomaticRoutePhase.MEASURING
                else -> AutomaticRoutePhase.CALCULATING
            }
        mutableState.value =
            AutomaticRouteState(
                snapshot = snapshot,
                phase = phase,
            )
        // NOT_REQUIRED and NEEDS_DESTINATION stay as the published state, with no job launched.
        if (!phase.isPreparing() || snapshot == null) return
        job =
            scope.launch {
                try {
                    prepare?.invoke(
                        snapshot,
                        forceRefresh,
                    ) { progress ->
                        synchronized(this@AutomaticRouteResolver) {
                            if (request == generation) {
                                mutableState.value =
                                    AutomaticRouteState(
                                        snapshot = snapshot,
                                        phase = progress.phase,
                                        checkedServers = progress.checked,
                                        totalServers = progress.total,
                                    )
                            }
                        }
                    }
                    // A job cancelled during prepare stops here, so it never announces
                    // CALCULATING.
                    currentCoroutineContext().ensureActive()
                    synchronized(this@AutomaticRouteResolver) {
                        if (request == generation) {
                            mutableState.value =
                                AutomaticRouteState(
                                    snapshot = snapshot,
                                    phase = AutomaticRoutePhase.CALCULATING,
                                )
                        }
                    }
                    // Route calculation is given up after 45 seconds
                    val routes =
                        withTimeoutOrNull(45_000L) {
                            calculate(snapshot, forceRefresh)
                        }
                            ?: throw RoutePreparationException(RouteFailure.ROUTE)
                    currentCoroutineContext().ensureActive()
                    // An empty path list throws IllegalArgumentException, which is published as
                    // FAILED with RouteFailure.ROUTE.
                    require(routes.paths.isNotEmpty()) { "No recommended routes" }
                    synchronized(this@AutomaticRouteResolver) {
                        if (request == generation) {
                            val routeOutcome =
                                if (forceRefresh && previousRoutes != null) {
                                    if (
                                        routes.hasSameServersAs(
                                            previousRoutes,
                                            snapshot.nodeMode ==
                                                SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH,
                                        )
                                    ) {
                                        RouteRefreshOutcome.SAME_SERVERS
                                    } else {
                                        RouteRefreshOutcome.NEW_SERVERS
                                    }
                                } else {
                                    RouteRefreshOutcome.NONE
                                }
                            lastReady = snapshot to routes
                            mutableState.value =
                                AutomaticRouteState(
                                    snapshot = snapshot,
                                    phase = AutomaticRoutePhase.READY,
                                    routes = routes,
                                    refreshOutcome = routeOutcome,
                                )
                        }
                    }
                } catch (error: CancellationException) {
                    // Rethrowing lets a cancelled job end without publishing FAILED or calling
                    // onError.
                    throw error
                } catch (error: Exception) {
                    synchronized(this@AutomaticRouteResolver) {
                        if (request == generation) {
                            mutableState.value =
                                AutomaticRouteState(
                                    snapshot = snapshot,
                                    phase = AutomaticRoutePhase.FAILED,
                                    failure = (error as? RoutePreparationException)?.reason
                                        ?: RouteFailure.ROUTE,
                                )
                            // onError is called under the lock, and only for the current request.
                            onError(error)
                        }
                    }
                }
            }
    }
}

internal fun AutomaticRoutePhase.isPreparing(): Boolean {
    return this == AutomaticRoutePhase.MEASURING ||
            this == AutomaticRoutePhase.SYNCING ||
            this == AutomaticRoutePhase.CALCULATING
}

internal fun AutomaticRoutes.hasSameServersAs(other: AutomaticRoutes, multipath: Boolean): Boolean {
    // Secondary sids match when both are null. Relays are compared as sets, so [a, b] matches [b,
    // a, a].
    return primaryServer.sid == other.primaryServer.sid &&
            secondaryServer?.sid == other.secondaryServer?.sid &&
            (!multipath || multiPathRelaySids.toSet() == other.multiPathRelaySids.toSet())
}
