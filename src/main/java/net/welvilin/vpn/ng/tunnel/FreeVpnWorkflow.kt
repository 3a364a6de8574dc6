package net.welvilin.vpn.ng.tunnel

import android.content.Context
import java.io.IOException
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.diagnostics.VpnJourney
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.singleton.SingletonLogger

/**
 * Connects a snapshot's free VPN server: authenticates, fetches and checks the server's OpenVPN
 * profile, then runs one OpenVPN session until it ends. Failures are reported to the connection,
 * the journey and the result receiver; the caller tears the service down afterwards.
 */
internal class FreeVpnWorkflow(
    private val context: Context,
    private val logger: SingletonLogger,
    private val connection: TunnelConnectionState,
    private val journey: VpnJourney,
    private val performAuthentication: () -> Pair<Int, String?>,
    private val lastTransportFailure: () -> JourneyReason?,
    private val fetchOpenVpnConfig: (Int) -> ByteArray?,
    private val isTeardownStarted: () -> Boolean,
    private val createSession: (
        onInterface: () -> Unit,
        onConnected: () -> Unit,
        onProgress: (OpenVpnProgress) -> Unit,
    ) -> FreeVpnConnectionSession,
    private val sendMsg: (Int, String) -> Unit,
) {
    fun run(snapshot: SerializableSnapshotConfig) {
        val server = snapshot.freeVpnServer ?: return
        try {
            journey.start(JourneyStage.VPN_AUTH, false)
            val (status, error) = performAuthentication()
            // A stop during authentication is not a failure.
            if (Thread.currentThread().isInterrupted || isTeardownStarted() ||
                connection.status.value.phase != TunnelPhase.CONNECTING
            ) {
                return
            }
            if (status != 200) {
                // Codes 300 and 556 mean an expired session, as in TunnelProcessRunner.
                val expired = status == 300 || status == 556
                journey.finish(
                    JourneyOutcome.FAILED,
                    when (status) {
                        300, 556 -> JourneyReason.SESSION_EXPIRED
                        552, 553, 554, 555, 558 -> lastTransportFailure() ?: JourneyReason.AUTH_UNREACHABLE
                        else -> JourneyReason.AUTH_REJECTED
                    },
                    status,
                )
                logger.w(TAG, "MUDEXP_00021: Failed to authenticate: (status $status LastError $error)")
                val message =
                    if (expired) {
                        context.getString(R.string.workflow_session_expired)
                    } else {
                        "${context.getString(R.string.login_fail)}: ${error ?: "Unknown JNI error"}"
                    }
                connection.fail(message, if (expired) TunnelRecovery.SIGN_IN else TunnelRecovery.RETRY)
                sendMsg(if (expired) 519 else 500, message)
                return
            }
            journey.complete()
            journey.start(JourneyStage.VPN_INTERFACE, false)

            // The fetched bytes hold key material, so they are wiped once the profile is built.
            val bytes = fetchOpenVpnConfig(server.vid)
                ?: throw OpenVpnConnectionException(OpenVpnFailure.PROFILE)
            val profile = try {
                prepareFreeVpnProfile(bytes, server)
            } catch (e: IOException) {
                throw OpenVpnConnectionException(OpenVpnFailure.PROFILE)
            } finally {
                bytes.fill(0)
            }
            connection.recordRoute(
                TunnelRouteInfo(
                    exitAddress = server.publicIp,
                    exitLocation = server.location,
                    vpnMode = snapshot.vpnMode,
                    isFreeVpn = true,
                )
            )
            if (isTeardownStarted()) return

            createSession(
                {
                    journey.complete()
                    journey.start(JourneyStage.VPN_BACKEND, false)
                },
                {
                    if (connection.connected()) {
                        journey.finish(JourneyOutcome.SUCCESS)
                        sendMsg(200, context.getString(R.string.connected))
                    }
                },
                connection::openVpnProgress,
            ).run(profile)
        } catch (e: InterruptedException) {
            logger.i(TAG, "Free VPN thread interrupted. ${e.message}")
        } catch (e: OpenVpnConnectionException) {
            // An engine that ends because the service is stopping is not a failure.
            if (!isTeardownStarted()) {
                logger.w(TAG, "MUDEXP_00370: Free VPN connection failed: ${e.failure}")
                journey.finish(JourneyOutcome.FAILED, e.failure.reason)
                val message = context.getString(e.failure.message)
                connection.fail(message)
                sendMsg(502, message)
            }
        } catch (e: Exception) {
            if (!isTeardownStarted()) {
                logger.e(TAG, "MUDEXP_00023: Unhandled exception in VPN process: $e", e)
                journey.finish(JourneyOutcome.FAILED, JourneyReason.UNKNOWN)
                val message = e.message ?: context.getString(R.string.free_vpn_connection_failed)
                connection.fail(message)
                sendMsg(505, message)
            }
        }
    }

    private companion object {
        const val TAG = "tunnel"
    }
}
