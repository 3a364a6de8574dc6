/*
 * Authenticates the signed-in user through injected native calls and carries request and response
 * byte exchanges for that work. The exchanges go either as an HTTPS POST (bypass mode) or over raw
 * TCP to each configured endpoint in turn. performAuthentication sets the shared bypass flag that
 * exchange later reads, so it must run first. It also registers this instance on the JniWrapper.
 * One NetworkCancellation is shared by every network step: close() cancels it. release()
 * separately unregisters the instance, and lastTransportFailure keeps the most recent classified
 * failure for diagnostics.
 */
package net.welvilin.vpn.ng.tunnel

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.journeyNetworkReason
import net.welvilin.vpn.ng.network.NetworkCancellation
import net.welvilin.vpn.ng.network.NetworkDeadline
import net.welvilin.vpn.ng.network.ProtectedSocketFactory
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonLogger

/**
 * Accepts sizes 1 through 4096 plus exactly 10048, so 0, -1 or 5000 make exchange return null
 * before any I/O.
 */
internal fun validAuthResponseSize(size: Int): Boolean =
    size in 1..4096 || size == 10048

class TunnelAuthentication(
    private val logger: SingletonLogger,
    private val jni: JniWrapper,
    private val appConfig: SingletonAppConfig,
    private val protect: (Socket) -> Boolean,
    private val dependencies: TunnelAuthDependencies
) : Closeable {
    /**
     * Builds the default dependencies from the JNI auth entry points, with the bypass URL produced
     * by appConfig.u applied to a fixed address.
     */
    constructor(
        logger: SingletonLogger,
        jni: JniWrapper,
        appConfig: SingletonAppConfig,
        protect: (Socket) -> Boolean
    ) : this(
        logger = logger,
        jni = jni,
        appConfig = appConfig,
        protect = protect,
        dependencies = TunnelAuthDependencies(
            authenticate = jni::auth,
            vpnConfig = jni::authVpnConfig,
            bypassUrl = { appConfig.u("https://auth.service.example/") }
        )
    )

    /**
     * Shared by authentication retries and every exchange, so one close() stops whichever network
     * work is in flight.
     */
    private val cancellation = NetworkCancellation()
    /**
     * Set on each performAuthentication from app config; exchange uses it to pick HTTP or TCP.
     */
    private var bypass = false
    /**
     * Cleared at the start of each authentication and exchange, so it only describes the latest
     * attempt.
     */
    var lastTransportFailure: JourneyReason? = null
        private set

    // Create an OkHttpClient whose sockets go through the protection hook
    private val client = dependencies.client ?: OkHttpClient.Builder()
        .socketFactory(ProtectedSocketFactory(protect))
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(5, TimeUnit.SECONDS)
        .callTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Combines the error with the network currently reported by the app's onboarding diagnostics.
     */
    private fun recordTransportFailure(error: Throwable) {
        lastTransportFailure = journeyNetworkReason(
            error, MainApplication.getInstance().onboardingDiagnostics.currentNetwork()
        )
    }

    /**
     * Returns 556 with a sign-in prompt, without touching native code, when the saved sign-in is
     * missing, its status is not 200, or it has no user.
     */
    fun performAuthentication(): Pair<Int, String?> {
        lastTransportFailure = null
        val signIn = SerializableSignIn.loadFromFile()?.takeIf { it.status == 200 } ?: return Pair(556, "Sign in again")
        val user = signIn.user ?: return Pair(556, "Sign in again")

        jni.logReports?.setUsername(user.username)

        // Bypass mode is pushed to native code and stored before authenticating, because exchange
        // calls made afterwards depend on it.
        bypass = appConfig.isFirewallBypassModeEnabled()
        jni.setFirewallBypassMode(bypass)
        jni.authentication = this@TunnelAuthentication

        // The cancellation check is handed to retryAuthentication so that close() can stop the
        // retries.
        return retryAuthentication(this@TunnelAuthentication.cancellation::check, {
            dependencies.authenticate(user.username, user.tokenV3)
        })
    }

    fun getAuthVpnConfig(): String? = dependencies.vpnConfig()

    /**
     * Returns exactly responseSize bytes, or null on an invalid size, cancellation or failure. A
     * size rejected up front records no failure.
     */
    fun exchange(request: ByteArray, responseSize: Int): ByteArray? {
        if (!validAuthResponseSize(responseSize)) return null
        lastTransportFailure = null
        try {
            cancellation.check()
            if (bypass) {
                val mediaType = "application/octet-stream".toMediaType()
                val rb = request.toRequestBody(mediaType)
                val httpRequest = Request.Builder()
                    .url(dependencies.bypassUrl())
                    .post(rb)
                    .build()

                val call = client.newCall(httpRequest)
                // The job is registered with cancellation, so close() cancels it. That cancels the
                // coroutine, whose cancellation handler cancels the OkHttp call. runBlocking keeps
                // the calling thread waiting until the reply arrives.
                val job = Job()

                return cancellation.use(Closeable { job.cancel() }) { runBlocking(job) { bypassExchange(call, responseSize) } }
            } else {
                // Endpoints are tried in order and the first full reply wins. If every endpoint
                // fails, control falls through to return null, with the failure from the last
                // endpoint recorded.
                for ((host, port) in dependencies.tcpEndpoints) {
                    cancellation.check()
                    try {
                        return cancellation.use(Socket()) { socket ->
                            NetworkDeadline.run(
                                15000L,
                                socket
                            ) {
                                // Binding and protecting happen before connect. A false from
                                // protect is handled like any IOException and moves on to the next
                                // endpoint.
                                socket.bind(InetSocketAddress(0))
                                if (!protect(socket)) throw IOException("Could not protect authentication socket")
                                socket.connect(InetSocketAddress(host, port), 5000)
                                // A single read may wait 10 s, while the 15000 ms given to
                                // NetworkDeadline bounds the whole attempt.
                                socket.soTimeout = 10000
                                socket.getOutputStream().write(request)
                                val inputStream = DataInputStream(socket.getInputStream())
                                val response = ByteArray(responseSize)
                                // A reply shorter than responseSize ends in an EOFException, which
                                // is an IOException, so the next endpoint is tried.
                                inputStream.readFully(response)
                                response
                            }
                        }.also { lastTransportFailure = null }
                    } catch (error: IOException) {
                        // Checking cancellation before recording keeps failures caused by close()
                        // from being reported as transport failures.
                        cancellation.check()
                        recordTransportFailure(error)
                    }
                }
            }
        } catch (error: Exception) {
            // Bypass failures and non-IO errors land here; they are recorded and logged only if
            // the work was not cancelled.
            if (!cancellation.isCancelled) {
                recordTransportFailure(error)
                logger.w("tunnel_authentication", "MUDEXP_00361: Authentication transport failed: $lastTransportFailure")
            }
        }
        return null
    }

    /**
     * Cancelling the coroutine cancels the call. Anything but a 2xx reply of exactly responseSize
     * bytes fails with an IOException.
     */
    private suspend fun bypassExchange(call: Call, responseSize: Int): ByteArray =
        suspendCancellableCoroutine { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            // Each callback resumes the continuation once, with either the failure or the checked
            // body.
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWith(Result.failure(e))
                }

                override fun onResponse(call: Call, response: Response) {
                    continuation.resumeWith(runCatching {
                        // use closes the response even when a check throws.
                        response.use {
                            if (!it.isSuccessful) throw IOException("Unsuccessful auth response: ${it.code}")
                            it.body?.bytes()?.takeIf { bytes -> bytes.size == responseSize }
                                ?: throw IOException("Invalid auth response size")
                        }
                    })
                }
            })
        }

    /**
     * Cancels in-flight work but leaves the JNI registration, which release() removes.
     */
    override fun close() = cancellation.close()

    fun release() {
        // The identity check avoids clearing a newer instance that has since registered itself.
        if (jni.authentication === this) jni.authentication = null
    }
}
