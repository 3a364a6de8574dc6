/*
 * Keeps the ordered list of tunnel backends for one MainTunnelService and picks which one to
 * service next. addBackend builds each backend from the service and a hint and appends it.
 * selectBackend asks the native select4 call which of the first four backend descriptors is ready
 * and wraps the answer with a status code. checkReconnect reopens TCP backends that report they
 * need it, and close shuts every backend down and empties the list; all of these methods walk or
 * index the same backendList.
 */
package net.welvilin.vpn.ng.tunnel_service

import java.io.IOException
import java.net.InetAddress
import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainTunnelService
import net.welvilin.vpn.ng.MainTunnelServiceBackendHint
import net.welvilin.vpn.ng.WelvilinTunnelServerProtocol
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger

class WelvilinTunnelBackendManager(private val welvilinService: MainTunnelService) {

    private var jni: JniWrapper = JniWrapper.getInstance()
    private var logger: WelvilinSingletonLogger = WelvilinSingletonLogger.getInstance()

    /**
     * Insertion order matters: selectBackend maps select4's answer back by index, so with two or
     * more entries only the first four can ever be chosen.
     */
    private val backendList = mutableListOf<WelvilinTunnelBackend>()

    // GETTER
    fun getBackends(): MutableList<WelvilinTunnelBackend> {
        // Returns the live list rather than a copy, so a caller that adds or removes entries
        // changes what selectBackend, checkReconnect and close see.
        return backendList
    }

    // ADD BACKEND (wrapper function)
    fun addBackend(
        type: WelvilinTunnelBackendType, protocol: WelvilinTunnelServerProtocol,
        addr: InetAddress, port: Int, backendHint: MainTunnelServiceBackendHint
    ) {
        // If the backend constructor throws IOException, the failure is only logged and the list
        // is left unchanged, so the caller gets no signal; other exception types propagate to the
        // caller.
        try {
            backendList.add(
                WelvilinTunnelBackend(
                    welvilinService, type, protocol, addr, port,
                    backendHint
                )
            )
            this.logger.i(
                "backend_manager", "added new backend." +
                        " (n_backend ${backendList.size})"
            )
        } catch (e: IOException) {
            this.logger.e("backend_manager", "MUDEXP_00079: Failed to connect to backend: $e", e)
        }
    }

    // SELECT BACKEND
    fun selectBackend(): WelvilinTunnelBackendManagerSelectBackendResult {
        // Status codes in the result are 200 with a backend, 500 when there are no backends, and
        // 501 to 504 for the select4 failure cases below.
        val size = this.backendList.size

        if (size == 0) {
            return WelvilinTunnelBackendManagerSelectBackendResult(
                null, 500,
                "No backends available"
            )
        } else if (size == 1) {
            // With a single backend select4 is skipped, so that backend is returned without
            // waiting for it to be ready.
            return WelvilinTunnelBackendManagerSelectBackendResult(this.backendList[0], 200, null)
        } else {
            // Unused slots are passed as -1. For example, with three backends whose descriptors
            // are 40, 41 and 42, the call becomes select4(40, 41, 42, -1).
            val fd0 = if (size > 0) this.backendList[0].getFd() else -1
            val fd1 = if (size > 1) this.backendList[1].getFd() else -1
            val fd2 = if (size > 2) this.backendList[2].getFd() else -1
            val fd3 = if (size > 3) this.backendList[3].getFd() else -1

            val selectedFd =
                this.jni.select4(fd0, fd1, fd2, fd3)

            val selectedBackend: WelvilinTunnelBackend?
            return when (selectedFd) {
                fd0 -> {
                    selectedBackend = this.backendList.getOrNull(0)
                    WelvilinTunnelBackendManagerSelectBackendResult(selectedBackend, 200, null)
                }

                fd1 -> {
                    selectedBackend = this.backendList.getOrNull(1)
                    WelvilinTunnelBackendManagerSelectBackendResult(selectedBackend, 200, null)
                }

                fd2 -> {
                    selectedBackend = this.backendList.getOrNull(2)
                    WelvilinTunnelBackendManagerSelectBackendResult(selectedBackend, 200, null)
                }

                fd3 -> {
                    selectedBackend = this.backendList.getOrNull(3)
                    WelvilinTunnelBackendManagerSelectBackendResult(selectedBackend, 200, null)
                }

                -5 -> {
                    val error =
                        "MUDEXP_00080: Bad file descriptor issue happened... ($fd0 / $fd1 / $fd2 / $fd3)"
                    this.logger.w("backend_manager", error)
                    WelvilinTunnelBackendManagerSelectBackendResult(null, 501, error)
                }

                -3 -> {
                    // Unlike the other failure cases, a timeout is returned without being logged.
                    WelvilinTunnelBackendManagerSelectBackendResult(null, 502, "jni.select4 timeout")
                }

                -2, -4 -> {
                    val error = "MUDEXP_00081: jni.select4 returns $selectedFd"
                    this.logger.w("backend_manager", error)

                    // Waiting one second before returning keeps a caller that retries at once from
                    // spinning on the same error; if interrupted, the wait is cut short and the
                    // interrupt flag is restored.
                    try {
                        // try sleeping
                        Thread.sleep(1000)
                    } catch (ie: InterruptedException) {
                        // Restore the interrupted status
                        Thread.currentThread().interrupt()
                        this.logger.w(
                            "backend_manager",
                            "MUDEXP_00082: Thread interrupted during sleep after jni.select4 error"
                        )
                    } catch (e: Exception) {
                        val error = "MUDEXP_00083: Unexpected error during sleep after " +
                                "jni.select4 error"
                        this.logger.e("backend_manager", error, e)
                    }


                    // Here error is the outer message carrying the select4 value, not the one
                    // built inside the catch block.
                    WelvilinTunnelBackendManagerSelectBackendResult(null, 503, error)
                }

                else -> {
                    val error = "MUDEXP_00084: jni.select4 returned unexpected value: $selectedFd"
                    this.logger.w("backend_manager", error)
                    WelvilinTunnelBackendManagerSelectBackendResult(null, 504, error)
                }
            }

        }
    }

    // CLOSE
    fun close() {
        // Each backend is closed in its own try, so one failing close does not stop the rest, and
        // the list is emptied afterwards in every case.
        for (backend in this.backendList) {
            try {
                backend.close()
            } catch (e: Exception) {
                this.logger.e(
                    "backend_manager", "MUDEXP_00085: Failed to close " +
                            "backend ${backend.getAddr()}:${backend.getPort()}", e)
            }
        }
        this.backendList.clear()
    }

    // CHECK TCP RECONNECT
    fun checkReconnect() {
        for (backend in this.backendList) {
            // Only TCP backends that flag a reconnect are touched; UDP backends are skipped
            // entirely.
            if (backend.getProtocol().isTcp() && backend.getTcpNeedReconnect()) {
                this.logger.i(
                    "backend_manager", "Reconnecting to" +
                            " ${backend.getAddr()}:${backend.getPort()} via TCP"
                )
                try {
                    // The one-second pause follows every attempt, successful or not, so this
                    // method blocks about a second per reconnecting backend.
                    if (backend.closeAndConnect()) {
                        this.logger.i(
                            "backend_manager",
                            "Reconnected to ${backend.getAddr()}:${backend.getPort()} via TCP"
                        )
                    } else {
                        this.logger.w(
                            "backend_manager",
                            "MUDEXP_00086: Failed to reconnect to ${backend.getAddr()}:${backend.getPort()} via TCP (close_and_connect returned false)"
                        )
                    }
                    // Sleep 1000ms
                    Thread.sleep(1000)
                } catch (ie: InterruptedException) {
                    // Restore the interrupted status
                    Thread.currentThread().interrupt()
                    // After the flag is restored, later iterations still call closeAndConnect, but
                    // their sleep throws at once and lands here again.
                    this.logger.e(
                        "backend_manager",
                        "MUDEXP_00087: Thread interrupted during reconnect attempt for ${backend.getAddr()}:${backend.getPort()}",
                        ie
                    )
                } catch (e: Exception) {
                    // Catch other potential errors
                    this.logger.e(
                        "backend_manager",
                        "MUDEXP_00088: Failed to reconnect ${backend.getAddr()}:${backend.getPort()} via TCP. Got $e",
                        e
                    )
                }
            }
        }
    }

}
