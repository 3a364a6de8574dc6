/*
 * Sends each outgoing packet to every backend and funnels packets received by all backends into
 * one bounded queue that a reader polls. Backends are started as soon as they are added. After
 * close() marks the manager closed, further additions are ignored, and awaitStopped then waits for
 * the workers and discards leftover packets.
 */
package net.welvilin.vpn.ng.tunnel

import java.io.Closeable
import java.net.InetAddress
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import net.welvilin.vpn.ng.MainTunnelService
import net.welvilin.vpn.ng.MainTunnelServiceBackendHint
import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol
import net.welvilin.vpn.ng.singleton.SingletonLogger

class TunnelBackendManager(
    private val service: MainTunnelService,
) : Closeable {
    /**
     * Copy-on-write lets send, health checks and status reads iterate without locking while
     * addBackend appends.
     */
    val backends = CopyOnWriteArrayList<TunnelBackend>()
    /**
     * Holds up to 512 packets; offer drops a packet when the queue is full instead of blocking the
     * backend.
     */
    private val incoming = ArrayBlockingQueue<TunnelPacket>(512)

    @Volatile
    private var closed = false

    /**
     * Shares the lock with close, so a backend cannot be added and started after close has
     * iterated the list.
     */
    @Synchronized
    fun addBackend(
        type: TunnelBackendType,
        protocol: WelvilinTunnelServerProtocol,
        addr: InetAddress,
        port: Int,
        backendHint: MainTunnelServiceBackendHint,
    ) {
        if (closed) return
        val backend =
            TunnelBackend(
                type,
                protocol,
                addr,
                port,
                backendHint,
                onReceive = { packet -> incoming.offer(packet) },
                service::protect,
                onLifecycleError = { SingletonLogger.getInstance().w("tunnel_backend", it) },
            )
        backends.add(backend)
        backend.start()
    }

    fun send(packet: ByteArray) {
        backends.forEach { backend -> backend.send(packet) }
    }

    /**
     * Returns null after waiting one second with nothing queued.
     */
    internal fun receive(): TunnelPacket? = incoming.poll(1, TimeUnit.SECONDS)

    /**
     * False when no backends exist.
     */
    fun hasHealthyBackend(now: Long): Boolean = backends.any { it.isHealthy(now) }

    fun checkHealth(now: Long) {
        backends.forEach { it.checkHealth(now) }
    }

    fun reconnect() {
        backends.forEach { it.reconnect() }
    }

    /**
     * True when the list is empty, since all holds vacuously.
     */
    fun workersRunning(): Boolean = backends.all { it.isRunning }

    @Synchronized
    override fun close() {
        closed = true
        backends.forEach { backend -> backend.close() }
    }

    // Waits for every backend worker to stop, then drops any packets still queued.
    fun awaitStopped() {
        backends.forEach { backend -> backend.awaitStopped() }
        incoming.clear()
    }
}
