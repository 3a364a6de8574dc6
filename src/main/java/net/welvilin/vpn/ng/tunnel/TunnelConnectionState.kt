/*
 * Holds the tunnel's status as one StateFlow of immutable TunnelStatus snapshots and moves it from
 * CONNECTING to CONNECTED, then through DISCONNECTING to DISCONNECTED or FAILED. Each transition
 * is computed from the current snapshot and leaves it unchanged when its phase precondition fails,
 * so late or out-of-order calls do nothing. A failure is first recorded while moving to
 * DISCONNECTING and becomes FAILED only when finished() runs. Packet capture requested while idle
 * is ARMED and turns ACTIVE at the next beginConnect.
 */
package net.welvilin.vpn.ng.tunnel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class TunnelConnectionState {
    private val mutableStatus = MutableStateFlow(TunnelStatus())
    val status: StateFlow<TunnelStatus> = mutableStatus.asStateFlow()

    fun restoreInterruptedConnection() = mutableStatus.update { current ->
        if (current.phase == TunnelPhase.DISCONNECTED) {
            current.copy(interrupted = true)
        } else {
            current
        }
    }

    fun clearInterruption() = mutableStatus.update { it.copy(interrupted = false) }

    /**
     * Given a recovery, only a failure carrying that same recovery is cleared; null clears any
     * failure, and recovery always resets to RETRY.
     */
    fun clearFailure(recovery: TunnelRecovery? = null) = mutableStatus.update { current ->
        if (current.phase == TunnelPhase.FAILED && (recovery == null || current.recovery == recovery)) {
            current.copy(
                phase = TunnelPhase.DISCONNECTED,
                error = null,
                recovery = TunnelRecovery.RETRY
            )
        } else {
            current
        }
    }

    /**
     * The capture choice can change only while the tunnel is not active.
     */
    @Synchronized
    fun requestPacketCapture(enabled: Boolean) = mutableStatus.update { current ->
        if (current.isActive) {
            current
        } else {
            current.copy(
                packetCapture = if (enabled) PacketCapture.ARMED else PacketCapture.OFF
            )
        }
    }

    @Synchronized
    fun startPacketCapture(start: () -> Boolean): Boolean {
        // A null route passes this check, since null == true is false.
        if (status.value.phase != TunnelPhase.CONNECTED || status.value.route?.isFreeVpn == true) {
            return false
        }
        // Returns true without calling start again when capture is already active.
        if (status.value.packetCapture == PacketCapture.ACTIVE) return true
        // ACTIVE is set only after the callback reports success, and the lock keeps other
        // synchronized capture changes out meanwhile.
        if (!start()) return false
        mutableStatus.update {
            it.copy(packetCapture = PacketCapture.ACTIVE)
        }
        return true
    }

    @Synchronized
    fun stopPacketCapture(stop: () -> Unit) {
        // OFF is set after stop returns, whatever the previous capture state was.
        stop()
        mutableStatus.update {
            it.copy(packetCapture = PacketCapture.OFF)
        }
    }

    @Synchronized
    fun captureFinished() = mutableStatus.update { current ->
        if (current.packetCapture == PacketCapture.ACTIVE) {
            current.copy(packetCapture = PacketCapture.OFF)
        } else {
            current
        }
    }

    /**
     * Moves to CONNECTING atomically.
     *
     * @return true when this caller owns the new connection attempt.
     */
    @Synchronized
    fun beginConnect(): Boolean {
        val current = mutableStatus.value
        // Returns false when the tunnel is active or when an unsynchronized update changed the
        // snapshot between the read and the swap. The new status keeps no field of the old one
        // except the capture choice.
        return !current.isActive && mutableStatus.compareAndSet(
            current,
            TunnelStatus(
                phase = TunnelPhase.CONNECTING,
                packetCapture = if (current.packetCapture == PacketCapture.ARMED) {
                    PacketCapture.ACTIVE
                } else {
                    PacketCapture.OFF
                }
            )
        )
    }

    /**
     * Confirms that the daemon entered the established state.
     *
     * @return false when the status is not CONNECTING or OpenVPN is ending.
     */
    fun connected(): Boolean {
        val current = mutableStatus.value
        // If the snapshot changed since the read, compareAndSet fails and false is returned
        // without a retry.
        return current.phase == TunnelPhase.CONNECTING &&
            current.openVpnProgress != OpenVpnProgress.ENDING &&
            mutableStatus.compareAndSet(
                current,
                current.copy(phase = TunnelPhase.CONNECTED, openVpnProgress = null)
            )
    }

    fun recordRoute(route: TunnelRouteInfo) = mutableStatus.update { current ->
        if (current.phase == TunnelPhase.CONNECTING && current.route == null) {
            current.copy(route = route)
        } else {
            current
        }
    }

    fun reconnecting() = mutableStatus.update { current ->
        if (current.phase == TunnelPhase.CONNECTED) {
            current.copy(phase = TunnelPhase.CONNECTING)
        } else {
            current
        }
    }

    fun openVpnProgress(progress: OpenVpnProgress) = mutableStatus.update { current ->
        val route = current.route
        // Ignored unless the route is a free VPN and the phase is CONNECTING or CONNECTED; once
        // ENDING is stored, later progress is dropped.
        if (route?.isFreeVpn != true ||
            current.phase !in setOf(TunnelPhase.CONNECTING, TunnelPhase.CONNECTED) ||
            current.openVpnProgress == OpenVpnProgress.ENDING
        ) {
            current
        } else if (
            (progress.retrying || progress == OpenVpnProgress.ENDING) ||
            (
                current.phase == TunnelPhase.CONNECTING &&
                    current.openVpnProgress?.retrying != true
                )
        ) {
            // RECONNECTING does not replace progress that is already retrying.
            if (
                progress == OpenVpnProgress.RECONNECTING &&
                current.openVpnProgress?.retrying == true
            ) {
                current
            } else {
                current.copy(
                    phase = TunnelPhase.CONNECTING,
                    openVpnProgress = progress
                )
            }
        } else {
            current
        }
    }

    @Synchronized
    fun beginDisconnect() = mutableStatus.update { current ->
        if (current.isActive) {
            current.copy(
                phase = TunnelPhase.DISCONNECTING,
                openVpnProgress = null
            )
        } else {
            current
        }
    }

    fun fail(
        message: String,
        recovery: TunnelRecovery = TunnelRecovery.RETRY
    ) = mutableStatus.update { current ->
        if (!current.isActive || current.phase == TunnelPhase.DISCONNECTING) {
            current
        } else {
            current.copy(
                phase = TunnelPhase.DISCONNECTING,
                error = message,
                recovery = recovery,
                openVpnProgress = null
            )
        }
    }

    @Synchronized
    fun finished() = mutableStatus.update { current ->
        if (!current.isActive) {
            current
        } else {
            // The fresh status keeps only error and recovery; for example fail("x") then
            // finished() gives FAILED with error "x".
            TunnelStatus(
                phase = if (current.error == null) {
                    TunnelPhase.DISCONNECTED
                } else {
                    TunnelPhase.FAILED
                },
                error = current.error,
                recovery = current.recovery
            )
        }
    }
}
