/*
 * Runs a set of connection checks for a screen and publishes their findings as a StateFlow. The
 * network and tunnel checks are read from a DiagnosticContext snapshot. The DNS, web and exit
 * checks come from a single suspend fetch of the public IP, whose callback signals that name
 * resolution succeeded. A generation counter ties each launched run to its writes: a new start,
 * hiding the screen, or a network or tunnel change bumps it, so an older run can no longer write
 * results. Runs start only while the screen is visible, and onComplete receives the findings when
 * the current run ends.
 */
package net.welvilin.vpn.ng.diagnostics

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import net.welvilin.vpn.ng.publicip.PublicIpExitComparison
import net.welvilin.vpn.ng.publicip.PublicIpResult
import net.welvilin.vpn.ng.publicip.comparePublicIpExit
import net.welvilin.vpn.ng.tunnel.PacketCapture
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelStatus

internal class ConnectionDiagnostics(
    private val scope: CoroutineScope,
    private val context: () -> DiagnosticContext,
    private val fetch: suspend (() -> Unit) -> PublicIpResult,
    private val onComplete: (List<DiagnosticFinding>) -> Unit = {},
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    private val mutableState = MutableStateFlow(DiagnosticState())
    val state: StateFlow<DiagnosticState> = mutableState.asStateFlow()

    private var request: Job? = null
    @Volatile
    private var generation: Long = 0
    private var visible = false
    private var previousVpn: TunnelStatus? = null

    fun setVisible(value: Boolean) {
        if (visible == value) return
        visible = value
        if (value) {
            start(delayMillis = 0)
        } else {
            // Hiding invalidates the running job but leaves its findings in place, clearing only
            // the running flag.
            generation += 1
            request?.cancel()
            mutableState.update { it.copy(running = false) }
        }
    }

    fun refresh() {
        if (visible) start(delayMillis = 0)
    }

    fun connectionChanged(status: TunnelStatus) {
        // A change of packet capture alone does not invalidate the results.
        val normalizedVpn = status.copy(packetCapture = PacketCapture.OFF)
        if (previousVpn == normalizedVpn) return
        previousVpn = normalizedVpn
        networkChanged()
    }

    fun networkChanged() {
        generation += 1
        request?.cancel()
        // Results from the old network are cleared at once. When the screen is visible, the new
        // run first waits NETWORK_SETTLE_MILLIS (350 ms) so the network can settle.
        mutableState.value = DiagnosticState()
        if (visible) start(delayMillis = NETWORK_SETTLE_MILLIS)
    }

    private fun start(delayMillis: Long) {
        // The new run takes the next generation before the old job is cancelled, so anything the
        // old job still writes is already ignored.
        val runGeneration = generation + 1
        generation = runGeneration
        request?.cancel()
        // Every check starts over as a fresh finding, listed in DiagnosticCheck order, with
        // running set.
        mutableState.value = DiagnosticState(
            running = true,
            findings = DiagnosticCheck.entries.map { DiagnosticFinding(check = it) },
        )
        request = scope.launch {
            if (delayMillis > 0) delay(delayMillis)
            // The context is read after the delay, so it reflects the network after the change has
            // settled.
            val current = context()
            local(runGeneration, current)
            // Without a network, or while the tunnel changes, the remote checks would only
            // measure the change, so they are skipped.
            val skip = when {
                !current.hasNetwork -> DiagnosticCode.NEEDS_NETWORK
                !current.vpn.canEdit -> DiagnosticCode.CONNECTION_CHANGING
                else -> null
            }
            if (skip != null) {
                listOf(DiagnosticCheck.DNS, DiagnosticCheck.WEB, DiagnosticCheck.EXIT).forEach {
                    update(runGeneration, it, DiagnosticOutcome.SKIPPED, skip)
                }
                complete(runGeneration)
                return@launch
            }

            // The callback marks that name resolution succeeded before the request itself.
            var dnsResolved = false
            val result = try {
                fetch {
                    dnsResolved = true
                    update(runGeneration, DiagnosticCheck.DNS, DiagnosticOutcome.PASS, DiagnosticCode.DNS_READY)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // If the callback never fired, the failure is charged to DNS; otherwise it is
                // charged to the web request.
                failed(runGeneration, dnsFailed = !dnsResolved)
                complete(runGeneration)
                return@launch
            }
            // DNS is marked as passing again in case fetch returned without invoking the callback.
            update(runGeneration, DiagnosticCheck.DNS, DiagnosticOutcome.PASS, DiagnosticCode.DNS_READY)
            update(runGeneration, DiagnosticCheck.WEB, DiagnosticOutcome.PASS, DiagnosticCode.WEB_READY)
            // The fetched address is compared with the tunnel phase and route. For example,
            // DIFFERENT becomes a WARNING, and NOT_CONNECTED skips the exit check.
            val (outcome, code) = when (comparePublicIpExit(result, current.vpn.phase, current.vpn.route)) {
                PublicIpExitComparison.MATCH -> DiagnosticOutcome.PASS to DiagnosticCode.EXIT_MATCH
                PublicIpExitComparison.DIFFERENT -> DiagnosticOutcome.WARNING to DiagnosticCode.EXIT_DIFFERENT
                PublicIpExitComparison.UNVERIFIABLE -> DiagnosticOutcome.INFO to DiagnosticCode.EXIT_UNKNOWN
                PublicIpExitComparison.APP_SCOPE -> DiagnosticOutcome.INFO to DiagnosticCode.EXIT_PER_APP
                PublicIpExitComparison.NOT_CONNECTED -> DiagnosticOutcome.SKIPPED to DiagnosticCode.NEEDS_CONNECTION
            }
            update(runGeneration, DiagnosticCheck.EXIT, outcome, code, result.address)
            complete(runGeneration)
        }
    }

    // The checks answered on the device alone: the network and the tunnel.
    private fun local(id: Long, current: DiagnosticContext) {
        when {
            !current.hasNetwork ->
                update(id, DiagnosticCheck.NETWORK, DiagnosticOutcome.FAIL, DiagnosticCode.NETWORK_MISSING)
            current.captivePortal ->
                update(id, DiagnosticCheck.NETWORK, DiagnosticOutcome.WARNING, DiagnosticCode.CAPTIVE_PORTAL)
            else -> update(id, DiagnosticCheck.NETWORK, DiagnosticOutcome.PASS, DiagnosticCode.NETWORK_READY)
        }
        val vpn = current.vpn
        when {
            // Order matters: a connected tunnel passes whatever its other flags say, and a tunnel
            // that cannot be edited is shown as changing before a FAILED phase is considered.
            vpn.phase == TunnelPhase.CONNECTED ->
                update(id, DiagnosticCheck.VPN, DiagnosticOutcome.PASS, DiagnosticCode.VPN_CONNECTED)
            !vpn.canEdit -> update(id, DiagnosticCheck.VPN, DiagnosticOutcome.INFO, DiagnosticCode.VPN_CHANGING)
            vpn.phase == TunnelPhase.FAILED ->
                update(id, DiagnosticCheck.VPN, DiagnosticOutcome.FAIL, DiagnosticCode.VPN_FAILED, vpn.error)
            vpn.interrupted ->
                update(id, DiagnosticCheck.VPN, DiagnosticOutcome.WARNING, DiagnosticCode.VPN_INTERRUPTED)
            else -> update(id, DiagnosticCheck.VPN, DiagnosticOutcome.INFO, DiagnosticCode.VPN_DISCONNECTED)
        }
    }

    private fun failed(
        id: Long,
        dnsFailed: Boolean,
    ) {
        // A failure from an outdated run changes nothing.
        if (id != generation) return
        if (dnsFailed) {
            update(id, DiagnosticCheck.DNS, DiagnosticOutcome.FAIL, DiagnosticCode.DNS_FAILED)
        } else {
            // When resolution succeeded, an existing DNS result is kept; only a DNS finding still
            // in CHECKING is replaced with SKIPPED.
            val dns = state.value.findings.first { it.check == DiagnosticCheck.DNS }
            if (dns.outcome == DiagnosticOutcome.CHECKING) {
                update(id, DiagnosticCheck.DNS, DiagnosticOutcome.SKIPPED, DiagnosticCode.DNS_UNKNOWN)
            }
        }
        // After a DNS failure the web check is skipped for lack of a response; once a name has
        // resolved, the failure counts against the web check.
        update(
            id,
            DiagnosticCheck.WEB,
            if (dnsFailed) DiagnosticOutcome.SKIPPED else DiagnosticOutcome.FAIL,
            if (dnsFailed) DiagnosticCode.NEEDS_RESPONSE else DiagnosticCode.WEB_FAILED,
        )
        update(id, DiagnosticCheck.EXIT, DiagnosticOutcome.SKIPPED, DiagnosticCode.NEEDS_RESPONSE)
    }

    private fun update(
        id: Long,
        check: DiagnosticCheck,
        outcome: DiagnosticOutcome,
        code: DiagnosticCode,
        detail: String? = null,
    ) {
        // The generation test runs inside the atomic update, so a stale run's change is discarded
        // instead of overwriting state from a newer run. The finding for the given check is
        // replaced whole.
        mutableState.update { current ->
            if (generation != id) return@update current
            current.copy(
                findings = current.findings.map {
                    if (it.check == check) DiagnosticFinding(check, outcome, code, detail) else it
                },
            )
        }
    }

    private fun complete(id: Long) {
        // Only the current run stamps checkedAt with now() and hands its findings to onComplete.
        if (generation != id) return
        mutableState.update { current ->
            current.copy(
                running = false,
                checkedAt = now(),
            )
        }
        onComplete(state.value.findings)
    }

    private companion object {
        /**
         * Delay before the checks rerun after a network or tunnel change.
         */
        const val NETWORK_SETTLE_MILLIS = 350L
    }
}
