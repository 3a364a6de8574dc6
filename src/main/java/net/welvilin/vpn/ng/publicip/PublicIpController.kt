/*
 * Keeps one published PublicIpState for the current tunnel session and runs public IP lookups
 * through the supplied fetch on the given scope. connectionChanged, networkChanged and setVisible
 * record tunnel phase, snapshot, route and visibility, and clear the state when the session
 * changes. An automatic check runs at most once per session, only while visible, connected and in
 * full-VPN mode; refresh starts a check right away. Each lookup captures a generation number, so a
 * result arriving after a newer invalidate or start is discarded.
 */
package net.welvilin.vpn.ng.publicip

import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelRouteInfo

class PublicIpController(
    private val scope: CoroutineScope,
    private val fetch: suspend () -> PublicIpResult,
    private val now: () -> Long = System::currentTimeMillis,
    private val automaticDelayMillis: Long = 500,
    private val onFailure: (Exception) -> Unit = {},
) {
    private val mutableState = MutableStateFlow(PublicIpState())
    val state: StateFlow<PublicIpState> = mutableState.asStateFlow()

    private var phase = TunnelPhase.DISCONNECTED
    private var snapshot: SerializableSnapshotConfig? = null
    private var route: TunnelRouteInfo? = null
    private var visible = false
    private var request: Job? = null
    // Incremented by every invalidate, start and mid-request hide; a launched request writes state
    // only while this still equals the value it captured.
    private var generation = 0L
    // Limits the automatic check to one per session; it is reset only by invalidate or by hiding
    // during a running request.
    private var automaticAttempted = false

    fun connectionChanged(
        phase: TunnelPhase,
        snapshot: SerializableSnapshotConfig?,
        route: TunnelRouteInfo? = null,
    ) {
        // With a route present, the snapshot is ignored: same phase and route with a new snapshot
        // does not invalidate.
        val sessionChanged = this.phase != phase ||
            this.route != route ||
            (route == null && this.snapshot != snapshot)
        this.phase = phase
        this.snapshot = snapshot
        this.route = route
        if (sessionChanged) invalidate()
    }

    fun networkChanged() {
        invalidate()
    }

    private fun invalidate() {
        generation += 1
        request?.cancel()
        request = null
        automaticAttempted = false
        mutableState.value = PublicIpState(expectedExit = exitIdentity())
        checkAutomatically()
    }

    fun setVisible(visible: Boolean) {
        this.visible = visible
        if (visible) {
            checkAutomatically()
        } else if (request?.isActive == true) {
            generation += 1
            request?.cancel()
            request = null
            automaticAttempted = false
            mutableState.value = PublicIpState(expectedExit = exitIdentity())
        }
    }

    private fun checkAutomatically() {
        if (!visible || automaticAttempted || phase != TunnelPhase.CONNECTED) return
        // The route's mode wins over the snapshot's; per-app or unknown modes never check
        // automatically.
        val mode = route?.vpnMode ?: snapshot?.vpnMode
        if (mode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_FULL_VPN) {
            start(automaticDelayMillis)
        }
    }

    fun refresh() {
        // Allowed in any phase except CONNECTING and DISCONNECTING, including DISCONNECTED, where
        // the comparison becomes NOT_CONNECTED.
        if (visible && phase != TunnelPhase.CONNECTING && phase != TunnelPhase.DISCONNECTING) {
            start(0)
        }
    }

    private fun start(delayMillis: Long) {
        generation += 1
        val id = generation
        request?.cancel()
        // Also set by manual refresh, so a refresh suppresses the automatic check until the next
        // invalidate.
        automaticAttempted = true
        val identity = exitIdentity()
        // Captured now so the comparison describes the session the request started in, not
        // whatever phase holds when it returns.
        val phaseAtRequest = phase
        mutableState.value = PublicIpState(checking = true, expectedExit = identity)
        request = scope.launch {
            try {
                delay(delayMillis)
                // TimeoutCancellationException is a CancellationException, so it is caught before
                // the clause below that rethrows cancellation.
                val result = withTimeout(8_000) { fetch() }
                // Stops a result that arrives after cancel from being published.
                ensureActive()
                if (generation == id) {
                    mutableState.value = PublicIpState(
                        result = result,
                        checkedAtMillis = now(),
                        expectedExit = identity,
                        comparison = comparePublicIpExit(result, phaseAtRequest, identity),
                    )
                }
            } catch (error: TimeoutCancellationException) {
                if (generation == id) {
                    mutableState.value = PublicIpState(expectedExit = identity, unavailable = true)
                    onFailure(error)
                }
            } catch (error: CancellationException) {
                // Rethrown so cancellation ends the coroutine without marking the state
                // unavailable or reporting a failure.
                throw error
            } catch (error: Exception) {
                if (generation == id) {
                    mutableState.value = PublicIpState(expectedExit = identity, unavailable = true)
                    onFailure(error)
                }
            }
        }
    }

    private fun exitIdentity(): TunnelRouteInfo? =
        route.takeIf { phase == TunnelPhase.CONNECTED }
}
