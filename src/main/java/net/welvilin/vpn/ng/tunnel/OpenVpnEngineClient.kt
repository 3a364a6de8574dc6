/*
 * Binds to OpenVpnEngineService in its own process, returns the IOpenVpnEngine proxy and tracks
 * that binder's lifetime. Two latches carry the state: `available` opens when a binder arrives,
 * when the binding ends or when the client closes, and `stopped` opens only when the binding ends.
 * The expected order is start (which calls bind), then awaitExit while running, then close to
 * unbind and ask the engine to stop, then awaitStopped to wait for the process to die or force it.
 * `lock` guards `bound`, `closed` and the connection callback, and the pid is checked so the
 * engine never runs in the caller's process.
 */
package net.welvilin.vpn.ng.tunnel

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.Process
import android.os.RemoteException
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

internal class OpenVpnEngineClient(private val context: Context) : Closeable {
    private val lock = Any()
    private val available = CountDownLatch(1)
    private val stopped = CountDownLatch(1)
    /**
     * Registered on the engine binder in onServiceConnected, so engine process death opens both
     * latches.
     */
    private val deathRecipient = IBinder.DeathRecipient { bindingEnded() }
    @Volatile
    private var remote: IBinder? = null
    @Volatile
    private var remotePid = 0
    private var bound = false
    private var closed = false

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            synchronized(lock) {
                // Late or repeated connections are ignored after close, after a first binder, or
                // once the binding has ended.
                if (closed || remote != null || stopped.count == 0L) return
                remote = service
                try {
                    service.linkToDeath(deathRecipient, 0)
                } catch (_: Exception) {
                    bindingEnded()
                }
                available.countDown()
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            bindingEnded()
        }

        override fun onBindingDied(name: ComponentName) {
            bindingEnded()
        }

        override fun onNullBinding(name: ComponentName) {
            bindingEnded()
        }
    }

    /**
     * Opening `available` too wakes any thread blocked in bind, which then sees `stopped` at zero
     * and fails.
     */
    private fun bindingEnded() {
        stopped.countDown()
        available.countDown()
    }

    @Throws(RemoteException::class, IOException::class, InterruptedException::class)
    fun bind(): IOpenVpnEngine {
        synchronized(lock) {
            if (closed) throw InterruptedException()
            if (!bound) {
                bound = context.bindService(
                    Intent(context, OpenVpnEngineService::class.java),
                    connection,
                    Context.BIND_AUTO_CREATE,
                )
                if (!bound) throw IOException("Could not bind OpenVPN engine service")
            }
        }
        // `available` also opens on binding end and on close, so a successful wait alone doesn't
        // mean a usable binder; the checks below decide.
        if (!available.await(15, TimeUnit.SECONDS)) {
            throw IOException("OpenVPN engine service timed out")
        }
        val engine = synchronized(lock) {
            if (closed) throw InterruptedException()
            val service = remote
            if (
                service == null ||
                !service.isBinderAlive ||
                stopped.count <= 0L
            ) {
                throw IOException("OpenVPN engine process is unavailable")
            }
            IOpenVpnEngine.Stub.asInterface(service)
        }
        val pid = engine.pid()
        // A pid of zero or less, or the caller's own pid, means the engine isn't running in a
        // separate process.
        if (pid <= 0 || pid == Process.myPid()) {
            throw IOException("OpenVPN process isolation failed")
        }
        remotePid = pid
        return engine
    }

    @Throws(RemoteException::class, IOException::class, InterruptedException::class)
    fun start(profile: ByteArray, host: IOpenVpnHost) {
        val engine = bind()
        synchronized(lock) {
            // close may have run while bind was talking to the engine, so closing is checked again
            // before start.
            if (closed) throw InterruptedException()
        }
        if (!engine.start(profile, host)) {
            throw IOException("OpenVPN engine rejected start")
        }
    }

    @Throws(InterruptedException::class)
    fun awaitExit() {
        stopped.await()
    }

    @Throws(InterruptedException::class)
    fun awaitExit(timeout: Long, unit: TimeUnit): Boolean = stopped.await(timeout, unit)

    /**
     * Runs only once. It opens `available` but not `stopped`, so awaitExit keeps waiting until the
     * engine binder actually dies.
     */
    override fun close() {
        val service: IBinder?
        val wasBound: Boolean
        synchronized(lock) {
            if (closed) return
            closed = true
            available.countDown()
            wasBound = bound
            bound = false
            service = remote
        }
        // Unbinding and stopping happen outside the lock, because both can call back into the
        // connection, and their failures are ignored.
        if (wasBound) runCatching { context.unbindService(connection) }
        service?.let { binder ->
            runCatching { IOpenVpnEngine.Stub.asInterface(binder).stop() }
        }
    }

    @Throws(IOException::class)
    fun awaitStopped() {
        // Returns at once if no binder ever arrived.
        val service = remote ?: return
        var interrupted = Thread.interrupted()

        // Waits for the engine binder to die; interrupts are remembered and restored afterwards.
        fun waitForDeath(timeoutMs: Long): Boolean {
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
            while (service.isBinderAlive) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0) return false
                try {
                    // Once `stopped` is open, await would return at once, so the loop polls every
                    // 25 ms until the binder reports death or the deadline passes.
                    if (stopped.count == 0L) {
                        Thread.sleep(25)
                        continue
                    }
                    stopped.await(remaining, TimeUnit.NANOSECONDS)
                } catch (_: InterruptedException) {
                    interrupted = true
                }
            }
            return true
        }

        try {
            // The service's own watchdog kills it after STOP_TIMEOUT_MS, so 4,000 + 2,000 = 6,000
            // ms are allowed before the client steps in.
            if (!waitForDeath(OpenVpnEngineService.STOP_TIMEOUT_MS + 2_000)) {
                val pid = remotePid
                val managerPid = context.getSystemService(ActivityManager::class.java)
                    .runningAppProcesses
                    .orEmpty()
                    .any {
                        // The pid must match a running process with this app's uid and the engine
                        // process name, so a reused pid isn't killed.
                        it.pid == pid &&
                            it.uid == Process.myUid() &&
                            it.processName == context.packageName +
                                OpenVpnEngineService.PROCESS_SUFFIX
                    }
                // Only kill the process if it is still our own isolated engine process.
                if (service.isBinderAlive && pid > 0 && pid != Process.myPid() && managerPid) {
                    Process.killProcess(pid)
                }
                if (!waitForDeath(2_000)) {
                    throw IOException("OpenVPN engine process did not terminate")
                }
            }
        } finally {
            // The death link is always removed, and an interrupt taken while waiting is restored
            // for the caller.
            runCatching { service.unlinkToDeath(deathRecipient, 0) }
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
