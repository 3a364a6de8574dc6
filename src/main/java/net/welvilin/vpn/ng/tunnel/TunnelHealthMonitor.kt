/*
 * Polls a running tunnel to decide when it has failed. watchMaster runs a periodic check and
 * reports its first non-null recovery as a connection failure. watchDataPath loops until
 * interrupted, stopped or disconnecting, and marks the connection connected or reconnecting from
 * backend health. It throws when the workers die or no backend has been healthy for too long. The
 * clock and sleep are injectable, so timing can be driven in tests.
 */
package net.welvilin.vpn.ng.tunnel

import android.content.Context
import java.io.IOException
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.VpnJourney
import net.welvilin.vpn.ng.singleton.SingletonLogger

/**
 * Watches the master check and backend health of a running tunnel.
 */
class TunnelHealthMonitor(
    private val context: Context,
    private val logger: SingletonLogger,
    private val connection: TunnelConnectionState,
    private val journey: VpnJourney,
    private val stopping: () -> Boolean,
    private val sendMsg: (Int, String) -> Unit,
    private val clock: () -> Long = System::nanoTime,
    private val sleep: (Long) -> Unit = Thread::sleep
) {
    /**
     * With the default Thread::sleep, the first check runs after 250,000 ms and later checks come
     * 300,000 ms apart.
     */
    fun watchMaster(check: () -> TunnelRecovery?) {
        try {
            sleep(250_000L)
            while (!Thread.currentThread().isInterrupted && !stopping()) {
                val recovery = check()
                // ACCOUNT maps to the credit-failure text and every other recovery maps to
                // connection lost. Returning right after ensures at most one failure is reported.
                if (recovery != null) {
                    connection.fail(
                        context.getString(
                            if (recovery == TunnelRecovery.ACCOUNT) R.string.connection_credit_failed
                            else R.string.connection_lost
                        ),
                        recovery
                    )
                    return
                }
                sleep(300_000L)
            }
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            // A failed check ends watching without failing the connection; it is logged only if
            // not stopping.
            if (!stopping()) logger.w("tunnel", "MUDEXP_00335: Master check failed: $e")
        }
    }

    /**
     * Exceptions are not caught here, so a thrown IOException ends the loop and reaches the
     * caller.
     */
    fun watchDataPath(
        workersAlive: () -> Boolean,
        networkChanged: () -> Boolean,
        reconnect: () -> Unit,
        checkHealth: (Long) -> Unit,
        hasHealthyBackend: (Long) -> Boolean
    ) {
        // The 60-second window starts counting at entry. For example, if the backend was last
        // healthy at 10 s, the loop throws on the first pass after 70 s.
        var lastHealthyAtNanos = clock()
        while (!Thread.currentThread().isInterrupted && !stopping() &&
            connection.status.value.phase != TunnelPhase.DISCONNECTING
        ) {
            if (!workersAlive()) throw IOException(context.getString(R.string.connection_lost))
            if (networkChanged()) reconnect()
            val now = clock()
            checkHealth(now)
            if (hasHealthyBackend(now)) {
                // The journey finishes and code 200 is sent only when connected() returns true.
                if (connection.connected()) {
                    journey.finish(JourneyOutcome.SUCCESS)
                    sendMsg(200, context.getString(R.string.connected))
                }
                lastHealthyAtNanos = now
            } else {
                connection.reconnecting()
                // Give up after 60 seconds without a healthy backend.
                if (now - lastHealthyAtNanos > 60_000_000_000L) {
                    throw IOException(context.getString(R.string.connection_lost))
                }
            }
            // With the default sleep, this is a 500 ms gap between passes.
            sleep(500)
        }
    }
}
