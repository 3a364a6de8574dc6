/*
 * Exposes the native library's functions to Kotlin and forwards log records and authentication
 * exchanges to handlers set on the shared instance. The library is loaded when the companion
 * object initializes, before any instance exists. Log text is turned into bytes before it is
 * passed to native code.
 */
package net.welvilin.vpn.ng

import net.welvilin.vpn.ng.report.LogReportManager
import net.welvilin.vpn.ng.tunnel.TunnelAuthentication

/**
 * Kotlin side of the native "welvilin" library. The private constructor keeps it to one instance,
 * reached through getInstance.
 */
class JniWrapper private constructor() {
    /**
     * These fields are volatile so that a handler set on one thread is seen by the thread that
     * calls recordLog or authc_request; while a field is null, that call does nothing.
     */
    @Volatile internal var logReports: LogReportManager? = null
    @Volatile internal var authentication: TunnelAuthentication? = null

    external fun simpleFecStart()

    external fun simpleFecGetHeaderSize(): Int

    external fun simpleFecGetClientHeader(): ByteArray?

    external fun simpleFecCheckServerHeader(buf: ByteArray?, buflen: Int): Int

    external fun initJni(rootDir: String): Int

    external fun select(fd: Int): Int

    external fun select4(fd1: Int, fd2: Int, fd3: Int, fd4: Int): Int

    external fun tunnelPrepareBeforeStart(packetDumpEnabled: Boolean)

    external fun tunnelUnprepareAfterDisconnect()

    external fun auth(username: String, tokenV3: String): Int

    external fun tunnelRxInput(backendType: Int, buf: ByteArray?, buflen: Int): ByteArray?

    external fun tunnelTxOutput(buf: ByteArray?, buflen: Int): ByteArray?

    external fun tunnelIsPeerPacket(buf: ByteArray?, length: Int): Boolean

    external fun tunnelHeartBeat(): Int

    external fun setFirewallBypassMode(enabled: Boolean)

    external fun tunnelCheckCredits(): Int

    external fun tunnelProbe(): ByteArray?

    external fun nodeModeSet(nodeModeMultiPathEnabled: Boolean, nodeModeAdvancedEnabled: Boolean)

    external fun setTunnelTarget(address: String): Boolean

    external fun logGetContents(): String?

    private external fun logAppendUtf8(id: String, level: Int, message: ByteArray)

    external fun rttReset()

    external fun rttCalc(mProtocol: Int, mSid: Int, mIp: String?): Int

    external fun rttGetStddev(sid: Int): Float

    external fun rttGetAvg(sid: Int): Float

    external fun rttSave()

    external fun packetCaptureStart(): Boolean

    external fun packetCaptureStop()

    external fun packetCaptureStatus(): Int

    external fun authVpnConfig(): String?

    external fun fetchOpenVpnConfig(vid: Int): ByteArray?
    fun logAppend(id: String, level: Int, msg: String?) {
        // A null message becomes empty, and toByteArray encodes in UTF-8 by default, matching the
        // native function's name.
        val data = (msg?:"").toByteArray()
        logAppendUtf8(id, level, data)
    }

    fun recordLog(level: Int, message: ByteArray) {
        logReports?.record(level, message)
    }

    fun authc_request(request: ByteArray, responseSize: Int): ByteArray? {
        // Returns null when no authentication handler is set; otherwise it returns whatever the
        // handler returns.
        return authentication?.exchange(request, responseSize)
    }

    companion object {

        @Volatile
        private var instance: JniWrapper? = null

        /**
         * Uses double-checked locking: the unlocked read skips synchronizing once the instance
         * exists, and the second check inside the lock keeps two threads from each creating one.
         */
        fun getInstance(): JniWrapper {
            if (instance == null) {
                synchronized(this) {
                    if (instance == null) {
                        instance = JniWrapper()
                    }
                }
            }

            return instance!!
        }
        /**
         * Runs on the companion's first use, so the library is loaded before getInstance builds an
         * instance.
         */
        init {
            System.loadLibrary("welvilin")
        }
    }
}
