/*
 * Runs the native OpenVPN engine inside the ":openvpn" process and exposes it through an
 * IOpenVpnEngine binder. start spawns one worker thread that creates the native handle, connects
 * with the profile and forwards native callbacks to the caller's IOpenVpnHost. Stopping arrives
 * through stop, unbind, destroy or death of the host binder. All of these funnel into requestStop,
 * which signals the native engine. Whichever path comes first, the process kills itself: the
 * worker does so when it finishes, and a watchdog does so after STOP_TIMEOUT_MS. `lock` serialises
 * the native handle and the worker field.
 */
package net.welvilin.vpn.ng.tunnel

import android.app.Application
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.RemoteException
import android.util.Log
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

class OpenVpnEngineService : Service() {
    private val lock = Any()
    /**
     * Once set it is never cleared, so each process accepts at most one engine run.
     */
    private val stopping = AtomicBoolean(false)
    /**
     * Makes sure only one shutdown watchdog thread is ever started.
     */
    private val exitArmed = AtomicBoolean(false)
    private val coverageSaved = AtomicBoolean(false)
    /**
     * A value of 0 means no native engine exists. It is read and changed only under `lock`, so
     * stop and destroy can't race.
     */
    private var handle = 0L
    private var worker: Thread? = null

    private val binder = object : IOpenVpnEngine.Stub() {
        override fun pid(): Int = Process.myPid()

        override fun versions(): String = OpenVpnNative.versions()

        override fun start(profile: ByteArray, host: IOpenVpnHost): Boolean {
            synchronized(lock) {
                // A rejected profile is wiped right away; an accepted one is wiped by the worker.
                if (
                    stopping.get() ||
                    worker != null ||
                    profile.size !in 1..16_384
                ) {
                    profile.fill(0)
                    return false
                }
                val recipient = IBinder.DeathRecipient { requestStop() }
                try {
                    // If the host process dies, the engine stops instead of running with no one to
                    // receive its callbacks.
                    host.asBinder().linkToDeath(recipient, 0)
                } catch (_: Exception) {
                    profile.fill(0)
                    return false
                }
                val thread = Thread({ runEngine(profile, host, recipient) }, "OpenVPN client")
                thread.start()
                worker = thread
                return true
            }
        }

        override fun stop() {
            requestStop()
        }
    }

    /**
     * A null binder outside the engine process makes the client's onNullBinding end the binding,
     * so the engine never runs in the app's main process.
     */
    override fun onBind(intent: Intent): IBinder? = if (isEngineProcess(this)) binder else null

    private fun runEngine(profile: ByteArray, host: IOpenVpnHost, death: IBinder.DeathRecipient) {
        try {
            val created = synchronized(lock) {
                // A stop that arrives before creation skips the native engine entirely, and the
                // finally block still tears the process down.
                if (stopping.get()) return@synchronized null
                OpenVpnNative.create(EngineCallbacks(host)).also { handle = it }
            }
            if (created != null) {
                // A zero handle means creation failed, so -1 is treated as a failed connect. A
                // non-zero code is reported only when no stop was requested.
                val code = if (created != 0L) OpenVpnNative.connect(created, profile) else -1
                if (code != 0 && !stopping.get()) host.event("ENGINE_FAILED")
            }
        } finally {
            // The watchdog is armed first so the process still exits within STOP_TIMEOUT_MS if
            // destroy hangs.
            armExitDeadline()
            profile.fill(0)
            synchronized(lock) {
                // Setting stopping here makes a later requestStop return early and blocks any
                // further start.
                stopping.set(true)
                if (handle != 0L) OpenVpnNative.destroy(handle)
                handle = 0L
            }
            runCatching { host.asBinder().unlinkToDeath(death, 0) }
            exitProcess()
        }
    }

    private fun armExitDeadline() {
        if (!exitArmed.compareAndSet(false, true)) return
        Thread({
            Thread.sleep(OpenVpnEngineService.STOP_TIMEOUT_MS)
            exitProcess()
        }, "OpenVPN shutdown watchdog").start()
    }

    private fun requestStop() {
        // Only the first request acts. The work runs on a new thread so binder and death callbacks
        // return without taking the lock.
        if (!stopping.compareAndSet(false, true)) return
        armExitDeadline()
        Thread({
            val waitForWorker = synchronized(lock) {
                if (handle != 0L) OpenVpnNative.stop(handle)
                worker == null
            }
            // If no worker was ever started, nothing else will end the process, so it exits here.
            // Otherwise the worker's finally block exits after destroy.
            if (waitForWorker) {
                exitProcess()
            }
        }, "OpenVPN stop").start()
    }

    override fun onUnbind(intent: Intent): Boolean {
        requestStop()
        // Returning false means no onRebind, and the engine stops when the client unbinds.
        return false
    }

    override fun onDestroy() {
        requestStop()
        super.onDestroy()
    }

    private fun exitProcess() {
        // The check keeps a service instance in any other process from killing that process.
        if (isEngineProcess(this)) Process.killProcess(Process.myPid())
    }

    private fun saveCoverage() {
        runCatching {
            val agent = Class.forName("org.jacoco.agent.rt.RT")
                .getMethod("getAgent")
                .invoke(null)
            val data = Class.forName("org.jacoco.agent.rt.IAgent")
                .getMethod("getExecutionData", Boolean::class.javaPrimitiveType)
                .invoke(agent, false) as ByteArray
            val directory = File(filesDir, "openvpn-coverage")
            directory.mkdirs()
            val name = "${Process.myPid()}-${System.nanoTime()}"
            val temporary = File(directory, "$name.tmp")
            temporary.writeBytes(data)
            check(temporary.renameTo(File(directory, "$name.ec")))
        }.onFailure { error -> Log.e("OpenVPN", "Could not save engine coverage", error) }
    }

    companion object {
        const val PROCESS_SUFFIX = ":openvpn"
        const val STOP_TIMEOUT_MS = 4_000L

        internal fun isEngineProcess(context: Context): Boolean {
            val name = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Application.getProcessName()
            } else {
                runCatching {
                    // On failure the fallback is the package name, which never equals the engine
                    // name, so the check returns false.
                    File("/proc/self/cmdline").readText().substringBefore('\u0000')
                }.getOrElse { context.packageName }
            }
            return name == context.packageName + PROCESS_SUFFIX
        }
    }

    private class EngineCallbacks(private val host: IOpenVpnHost) : OpenVpnCallbacks {
        override fun nativeProtect(fd: Int): Boolean =
            runCatching { ParcelFileDescriptor.fromFd(fd).use(host::protect) }.getOrDefault(false)

        @Throws(RemoteException::class)
        override fun nativeBeginInterface(): Boolean = host.beginInterface()

        @Throws(RemoteException::class)
        override fun nativeAddAddress(address: String, prefix: Int): Boolean =
            host.addAddress(address, prefix)

        @Throws(RemoteException::class)
        override fun nativeAddDns(address: String): Boolean = host.addDns(address)

        @Throws(RemoteException::class)
        override fun nativeAddDomain(domain: String): Boolean = host.addDomain(domain)

        @Throws(RemoteException::class)
        override fun nativeSetMtu(mtu: Int): Boolean = host.setMtu(mtu)

        @Throws(RemoteException::class)
        override fun nativeEstablish(): Int = host.establish()?.use(ParcelFileDescriptor::detachFd) ?: -1

        @Throws(RemoteException::class)
        override fun nativeTeardown(disconnect: Boolean) = host.teardown(disconnect)

        @Throws(RemoteException::class)
        override fun nativeEvent(name: String) = host.event(name)

        @Throws(RemoteException::class)
        override fun nativeStats(rx: Long, tx: Long) = host.stats(rx, tx)
    }
}
