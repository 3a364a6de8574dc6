/*
 * Returns -1 with a reason on any failure, otherwise the result of configureInterface. Config
 * problems (no active config, a public VPN profile or a profile error) finish the journey as
 * failed with a reason. After those checks pass, the journey moves to the VPN interface stage.
 * Native preparation and interface configuration each happen under the shared lock, and only while
 * the service is not stopping.
 */
package net.welvilin.vpn.ng.tunnel

import android.content.Context

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.diagnostics.VpnJourney
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.singleton.SingletonLogger

/**
 * Loads the active configuration, prepares the native side and configures
 * the VPN interface, unless the service is stopping.
 */
class TunnelConfigureWorkflow(
    private val context: Context,
    private val logger: SingletonLogger,
    private val journey: VpnJourney,
    private val connection: TunnelConnectionState,
    private val lock: Any,
    private val stopping: () -> Boolean,
    private val loadSnapshot: () -> SerializableSnapshot,
    private val resolveProfile: (SerializableSnapshotConfig) -> String?,
    private val exitPrivateIp: () -> String,
    private val prepareNative: (Boolean) -> Unit,
    private val configureInterface: (String) -> Pair<Int, String?>
) {
    fun run(authConfig: String?): Pair<Int, String?> {
        val vpnConfig = try {
            val config = loadSnapshot().activeConfig()
                ?: return -1.also {
                    journey.finish(JourneyOutcome.FAILED, JourneyReason.CONFIG_INVALID)
                    logger.w("tunnel", "MUDEXP_00012: No snapshot configuration found.")
                } to "No snapshot configuration found"

            // A config with a free VPN server is refused before any relay work.
            if (config.freeVpnServer != null) {
                journey.finish(JourneyOutcome.FAILED, JourneyReason.CONFIG_INVALID)
                logger.w(
                    "tunnel",
                    "Public VPN profile cannot be configured by the Welvilin relay backend."
                )
                return -1 to context.getString(R.string.free_vpn_connection_failed)
            }

            // A non-null result from resolveProfile is an error message that ends the run, while
            // null lets it continue.
            resolveProfile(config)?.let { profileError ->
                journey.finish(JourneyOutcome.FAILED, JourneyReason.RELAY_UNAVAILABLE)
                return -1 to profileError
            }
            journey.complete()
            journey.start(JourneyStage.VPN_INTERFACE, false)
            // Built outside the lock, so only the stop check and native preparation hold it.
            // A successful authentication without a VPN configuration fails here like any other
            // exception.
            val tunnelVpnConfig = buildTunnelVpnConfig(
                requireNotNull(authConfig) { "No VPN configuration from authentication" },
                config,
                exitPrivateIp(),
            )

            // The stop check and prepareNative run in one lock hold, so native preparation starts
            // only if the phase is still CONNECTING and stopping is false at that moment.
            val canConfigure = synchronized(lock) {
                if (stopping() ||
                    connection.status.value.phase != TunnelPhase.CONNECTING
                ) {
                    false
                } else {
                    prepareNative(
                        connection.status.value.packetCapture ==
                            PacketCapture.ACTIVE
                    )
                    true
                }
            }
            if (!canConfigure) return -1 to context.getString(R.string.disconnecting)
            tunnelVpnConfig
        } catch (ex: Exception) {
            logger.e("tunnel", "MUDEXP_00013: Exception: $ex", ex)
            return -1 to (ex.message ?: ex.toString())
        }
        // The lock is released between the two blocks, so stopping is checked again before
        // configureInterface, which then runs under the lock.
        return synchronized(lock) {
            if (stopping()) -1 to context.getString(R.string.disconnecting)
            else configureInterface(vpnConfig)
        }
    }
}
