/*
 * Runs the tunnel data path from start to teardown. It registers the network, brings up the
 * backends, starts the reader, writer and master-check threads, and then blocks inside watchHealth
 * until it returns or throws. Every callback is supplied by the caller, so this class only fixes
 * the order of the steps. Whatever way run ends, stopEngine in the finally block undoes whatever
 * had already been started.
 */
package net.welvilin.vpn.ng.tunnel

import android.content.Context
import java.io.Closeable
import java.io.IOException
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.VpnJourney
import net.welvilin.vpn.ng.singleton.SingletonLogger

/**
 * Runs the tunnel reader, writer and master-check threads and tears the data path down afterwards.
 */
class TunnelDataPathLifecycle(
    private val context: Context,
    private val logger: SingletonLogger,
    private val journey: VpnJourney,
    private val connection: TunnelConnectionState,
    private val stopping: () -> Boolean,
) {
    fun run(
        input: Closeable,
        output: Closeable,
        registerNetwork: () -> Unit,
        unregisterNetwork: () -> Unit,
        setupBackends: () -> Unit,
        hasBackends: () -> Boolean,
        readPackets: () -> Unit,
        writePackets: () -> Unit,
        watchMaster: () -> Unit,
        backendWorkersRunning: () -> Boolean,
        watchHealth: (() -> Boolean) -> Unit,
        closeAuthentication: () -> Unit,
        closeBackends: () -> Unit,
        closeInterface: () -> Unit,
        awaitBackends: () -> Unit
    ) {
        // These stay null until their threads start, so stopEngine skips any step for a thread
        // that never ran.
        var reader: Thread? = null
        var writer: Thread? = null
        var masterWatcher: Thread? = null
        var networkRegistered = false

        // Teardown signals everything first and only waits afterwards. The auth and backends are
        // closed and the threads interrupted, then the interface and streams are closed, and only
        // then are the threads handed to joinAfterClose and awaitBackends.
        fun stopEngine() {
            // The network is unregistered only if registerNetwork returned, and any error from
            // unregistering is ignored.
            if (networkRegistered) {
                runCatching { unregisterNetwork() }
            }
            closeAuthentication()
            masterWatcher?.interrupt()
            closeBackends()
            reader?.interrupt()
            writer?.interrupt()
            closeInterface()
            // Each stream is closed on its own, so one failing close does not skip the other.
            runCatching { input.close() }
            runCatching { output.close() }
            reader?.let(Thread::joinAfterClose)
            writer?.let(Thread::joinAfterClose)
            awaitBackends()
            masterWatcher?.let(Thread::joinAfterClose)
        }

        try {
            registerNetwork()
            networkRegistered = true
            setupBackends()
            if (!hasBackends()) {
                // No backend came up, so the data path cannot run.
                throw IOException(context.getString(R.string.connection_lost))
            }
            // If a stop arrives after setup, no threads are started, and the finally block still
            // tears down the network and backends.
            if (stopping()) return
            reader = Thread(
                readPackets,
                "welvilin-tun-reader"
            ).also(Thread::start)
            writer = Thread(
                writePackets,
                "welvilin-tun-writer"
            ).also(Thread::start)
            masterWatcher = Thread(watchMaster, "welvilin-master-check").also(Thread::start)
            // Health counts as good only while the reader and writer are both alive and
            // backendWorkersRunning() is true.
            watchHealth { reader?.isAlive == true && writer?.isAlive == true && backendWorkersRunning() }
        } catch (e: InterruptedException) {
            // Restoring the interrupt flag lets callers see the interruption; nothing is reported
            // as a failure.
            Thread.currentThread().interrupt()
        } catch (e: Exception) {
            // Errors raised while stopping are expected from the closed resources, so they are
            // neither logged nor reported.
            if (!stopping()) {
                logger.e("tunnel", "MUDEXP_00336: VPN data path failed", e)
                journey.finish(JourneyOutcome.FAILED, JourneyReason.BACKEND_UNAVAILABLE)
                // An exception with no message falls back to the generic connection-lost text.
                connection.fail(
                    e.message ?: context.getString(R.string.connection_lost)
                )
            }
        } finally {
            stopEngine()
        }
    }
}
