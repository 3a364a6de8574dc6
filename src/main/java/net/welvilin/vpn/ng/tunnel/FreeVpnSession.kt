/*
 * Runs one OpenVPN engine session and builds the Android VPN interface from the callbacks the
 * engine makes through the host binder. run starts the engine with the profile bytes and host,
 * waits for it to exit, then closes the session and waits for the engine to stop. During the run
 * the engine fills options through beginInterface and the add/set calls, then calls establish to
 * build the tun from them; events and stats drive progress, connection state and traffic counters.
 * The mutable state is shared between run and these callbacks under lock, and once closed is set,
 * update and establish do nothing.
 */
package net.welvilin.vpn.ng.tunnel

import android.app.PendingIntent
import android.content.Context
import android.os.ParcelFileDescriptor
import java.io.IOException
import net.welvilin.vpn.ng.MainTunnelService
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableSnapshotVpnMode
import net.welvilin.vpn.ng.singleton.SingletonTunnelStat

/**
 * Platform access comes in through function parameters; the secondary constructor binds them to a
 * MainTunnelService, using its protect method and a non-blocking Builder.
 */
internal class FreeVpnSession(
    private val context: Context,
    private val configureIntent: PendingIntent,
    private val protectSocket: (Int) -> Boolean,
    private val createBuilder: () -> VpnInterfaceBuilder,
    private val onInterface: () -> Unit,
    private val onConnected: () -> Unit,
    private val onProgress: (OpenVpnProgress) -> Unit,
    private val snapshot: SerializableSnapshotConfig = SerializableSnapshotConfig(),
) : FreeVpnConnectionSession {
    constructor(
        service: MainTunnelService,
        configureIntent: PendingIntent,
        onInterface: () -> Unit,
        onConnected: () -> Unit,
        onProgress: (OpenVpnProgress) -> Unit,
        snapshot: SerializableSnapshotConfig = SerializableSnapshotConfig(),
    ) : this(
        context = service,
        configureIntent = configureIntent,
        protectSocket = service::protect,
        createBuilder = { AndroidVpnInterfaceBuilder(service.Builder().setBlocking(false)) },
        onInterface = onInterface,
        onConnected = onConnected,
        onProgress = onProgress,
        snapshot = snapshot,
    )
    /**
     * Guards options, tun, failure, ending, the previous counters and the change of closed, since
     * engine callbacks and close can run on other threads.
     */
    private val lock = Any()
    private val engine = OpenVpnEngineClient(context)
    private val options = OpenVpnInterfaceOptions()

    /**
     * Volatile so run can check it outside the lock before starting the engine.
     */
    @Volatile
    private var closed = false
    private var tun: ParcelFileDescriptor? = null
    /**
     * Cause reported by run; when it is null, run falls back to ENGINE for a failed start or
     * EXITED for an unexpected exit.
     */
    private var failure: OpenVpnFailure? = null
    /**
     * Last cumulative totals from stats, kept so each call adds only the difference.
     */
    private var previousRx = 0L
    private var previousTx = 0L
    /**
     * Set by DISCONNECTED or a failure event; after that a CONNECTED event is ignored.
     */
    private var ending = false

    override fun run(profile: String) {
        val profileBytes = profile.toByteArray(Charsets.UTF_8)
        try {
            // A session that is already closed or interrupted never starts the engine, but the
            // outer finally still closes it.
            if (closed || Thread.currentThread().isInterrupted) {
                throw InterruptedException()
            }
            try {
                engine.start(profileBytes, host)
            } catch (error: InterruptedException) {
                throw error
            } catch (error: Exception) {
                synchronized(lock) {
                    throw OpenVpnConnectionException(failure ?: OpenVpnFailure.ENGINE)
                }
            } finally {
                // Zeroed here right after start and again in the outer finally, so the profile
                // copy is cleared on every exit path.
                profileBytes.fill(0)
            }
            // Blocks until the engine ends; an exit while closed is still false means nobody asked
            // it to stop, so it is reported as a failure.
            engine.awaitExit()
            synchronized(lock) {
                if (!closed) {
                    throw OpenVpnConnectionException(failure ?: OpenVpnFailure.EXITED)
                }
            }
        } finally {
            profileBytes.fill(0)
            // Marking the session closed first makes late host callbacks refuse to act before run
            // waits for the engine to stop.
            close()
            engine.awaitStopped()
        }
    }

    private fun connectionFailed(): IOException {
        return IOException(context.getString(R.string.free_vpn_connection_failed))
    }

    /**
     * Runs block under the lock unless closed; an exception from block is swallowed and reported
     * as false.
     */
    private fun update(block: () -> Unit): Boolean {
        synchronized(lock) {
            if (closed) return false
            return runCatching(block).isSuccess
        }
    }

    internal val host =
        object : IOpenVpnHost.Stub() {
            override fun protect(socket: ParcelFileDescriptor): Boolean {
                // use closes the received descriptor in every case; only the raw fd reaches
                // protectSocket, and an exception from it yields false.
                return socket.use {
                    synchronized(lock) {
                        if (closed) return@use false
                        runCatching { protectSocket(it.fd) }.getOrDefault(false)
                    }
                }
            }

            override fun beginInterface(): Boolean {
                return update { options.reset() }
            }

            override fun addAddress(address: String, prefix: Int): Boolean {
                return update { options.addAddress(address, prefix) }
            }

            override fun addDns(address: String): Boolean {
                return update { options.addDns(address) }
            }

            override fun addDomain(domain: String): Boolean {
                return update { options.addDomain(domain) }
            }

            override fun setMtu(mtu: Int): Boolean {
                return update { options.setMtu(mtu) }
            }

            override fun establish(): ParcelFileDescriptor? = establishInterface()

            override fun teardown(disconnect: Boolean) = teardownInterface(disconnect)

            override fun event(name: String) = handleEvent(name)

            override fun stats(rx: Long, tx: Long) = handleStats(rx, tx)
        }

    private fun establishInterface(): ParcelFileDescriptor? {
        synchronized(lock) {
            if (closed) return null
            return runCatching {
                val config = options.takeConfig()
                val builder = createBuilder()
                // MTU is capped at 1500: an engine request of 9000 becomes 1500, while 1400 passes
                // unchanged.
                builder.setMtu(config.mtu.coerceAtMost(1500))

                // Apply per-app VPN settings
                if (snapshot.vpnMode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN) {
                    val selectedAppIds = snapshot.selectedApps.filter { it.isEnabled }.map { it.appId }.distinct()
                    // Per-app mode with no enabled apps throws here, which getOrElse turns into an
                    // INTERFACE failure and a null result.
                    require(selectedAppIds.isNotEmpty())
                    for (appId in selectedAppIds) {
                        // With reverse selection the listed apps bypass the VPN; otherwise only
                        // the listed apps use it.
                        if (snapshot.perAppReverseSelection) {
                            builder.addDisallowedApplication(appId)
                        } else {
                            builder.addAllowedApplication(appId)
                        }
                    }
                }

                config.addresses.forEach { builder.addAddress(it.address, it.prefix) }
                if (config.addresses.any { !it.address.contains(':') }) builder.addRoute("0.0.0.0", 0)
                if (config.addresses.any { it.address.contains(':') }) builder.addRoute("::", 0)
                config.dns.forEach(builder::addDnsServer)
                config.domains.forEach(builder::addSearchDomain)

                val description = context.getString(R.string.free_vpn)
                val descriptor = builder.establish(description, configureIntent) ?: throw connectionFailed()
                // The engine gets a duplicate while the session keeps the original in tun; if
                // duplicating fails, the new descriptor is closed so it does not leak.
                val duplicate = try {
                    ParcelFileDescriptor.dup(descriptor.fileDescriptor)
                } catch (error: Exception) {
                    descriptor.close()
                    throw error
                }
                try {
                    // The previous tun is closed before being replaced; if onInterface throws,
                    // both the duplicate and the new descriptor are closed before rethrowing.
                    closeTun()
                    tun = descriptor
                    onInterface()
                } catch (error: Exception) {
                    duplicate.close()
                    if (tun == descriptor) {
                        closeTun()
                    } else {
                        descriptor.close()
                    }
                    throw error
                }
                duplicate
            }.getOrElse {
                failure = OpenVpnFailure.INTERFACE
                null
            }
        }
    }

    private fun teardownInterface(disconnect: Boolean) {
        synchronized(lock) {
            // The tun is closed only for a real disconnect or after the session closed; otherwise
            // the current tun stays open.
            if (disconnect || closed) {
                closeTun()
            }
        }
    }

    private fun handleEvent(name: String) {
        update {
            when (name) {
                "INTERFACE_RETRY" -> onProgress(OpenVpnProgress.INTERFACE_RETRY)
                "NETWORK_RETRY" -> onProgress(OpenVpnProgress.NETWORK_RETRY)
                "RECONNECTING" -> onProgress(OpenVpnProgress.RECONNECTING)
                "CONTACTING" -> onProgress(OpenVpnProgress.CONTACTING)
                "NEGOTIATING" -> onProgress(OpenVpnProgress.NEGOTIATING)
                "CONFIGURING" -> onProgress(OpenVpnProgress.CONFIGURING)
                "CONNECTED" -> {
                    // CONNECTED counts only with a live tun and no ending event, and it clears any
                    // earlier failure.
                    if (tun != null && !ending) {
                        failure = null
                        onConnected()
                    }
                }
                "DISCONNECTED" -> {
                    ending = true
                    onProgress(OpenVpnProgress.ENDING)
                }
                else -> {
                    val parsed = OpenVpnFailure.fromEvent(name)
                    if (parsed != null) {
                        // A generic ENGINE failure does not overwrite a more specific one already
                        // recorded; names that parse to no failure are ignored.
                        if (parsed != OpenVpnFailure.ENGINE || failure == null) {
                            failure = parsed
                        }
                        ending = true
                        onProgress(OpenVpnProgress.ENDING)
                    }
                }
            }
        }
    }

    private fun handleStats(rx: Long, tx: Long) {
        update {
            // Negative counters are skipped and do not update the previous totals.
            if (rx < 0 || tx < 0) return@update
            val stats = SingletonTunnelStat.getInstance()
            // A value lower than the last one is taken as a counter reset and added whole:
            // previous 5000 and rx 7000 adds 2000, then rx 300 adds 300.
            stats.increaseRxBytes(if (rx >= previousRx) rx - previousRx else rx)
            stats.increaseTxBytes(if (tx >= previousTx) tx - previousTx else tx)
            previousRx = rx
            previousTx = tx
        }
    }

    private fun closeTun() {
        // Errors from closing are ignored and tun is cleared regardless; callers hold the lock.
        runCatching { tun?.close() }
        tun = null
    }

    override fun close() {
        synchronized(lock) {
            if (!closed) {
                closed = true
                closeTun()
            }
        }
        // Runs outside the lock on every call, even after the session is already closed.
        engine.close()
    }
}
