/*
 * Runs the VPN tunnel as an Android VpnService, with the connection work on its own background
 * thread. onStartCommand starts one VPN thread, which takes one of two paths: the free-VPN
 * workflow, or the regular path of authentication, configuration and the data-path main loop. User
 * requests, system destruction and the end of the thread all lead to disconnect(). disconnect()
 * uses teardownStarted so that the close steps run only once. The shared connection state is
 * marked finished only after both the service is destroyed and the VPN thread has ended, whichever
 * of the two happens last.
 */
package net.welvilin.vpn.ng

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.ResultReceiver
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.Pair
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.diagnostics.VpnJourney
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonLogger
import net.welvilin.vpn.ng.singleton.SingletonShortest
import net.welvilin.vpn.ng.singleton.SingletonStaticNodes
import net.welvilin.vpn.ng.singleton.SingletonTunnelStat
import net.welvilin.vpn.ng.tunnel.FreeVpnSession
import net.welvilin.vpn.ng.tunnel.FreeVpnWorkflow
import net.welvilin.vpn.ng.tunnel.TunnelAuthentication
import net.welvilin.vpn.ng.tunnel.TunnelBackendManager
import net.welvilin.vpn.ng.tunnel.TunnelBackendSetup
import net.welvilin.vpn.ng.tunnel.TunnelConfigureWorkflow
import net.welvilin.vpn.ng.tunnel.TunnelConnectionState
import net.welvilin.vpn.ng.tunnel.TunnelDataPathLifecycle
import net.welvilin.vpn.ng.tunnel.TunnelHealthMonitor
import net.welvilin.vpn.ng.tunnel.TunnelIoHandler
import net.welvilin.vpn.ng.tunnel.TunnelMasterCheck
import net.welvilin.vpn.ng.tunnel.TunnelNotificationManager
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelProcessRunner
import net.welvilin.vpn.ng.tunnel.TunnelProfileResolver
import net.welvilin.vpn.ng.tunnel.TunnelServerDetector
import net.welvilin.vpn.ng.tunnel.TunnelVpnConfigurer

/**
 * Helpers made in onCreate share this service's iface, ifaceFd and teardown flags, and the VPN
 * thread and the main thread both touch them.
 */
class MainTunnelService : VpnService() {

    /**
     * Read from the application on every access, so the connection state outlives this service
     * instance.
     */
    private val connection: TunnelConnectionState
        get() = (application as MainApplication).tunnelConnection

    private val journey: VpnJourney
        get() = (application as MainApplication).vpnJourney

    private val binder: IBinder = WelvilinBinder()

    private val appConfig = SingletonAppConfig.getInstance()
    private var logger: SingletonLogger = SingletonLogger.getInstance()
    private val tunnelStat = SingletonTunnelStat.getInstance()
    private var jni = JniWrapper.getInstance()
    private var backendHint = MainTunnelServiceBackendHint()
    /**
     * Set only after configureVpn returns code 0, and cleared by disconnect; runMainLoop fails
     * with an IOException while it is null.
     */
    private var iface: ParcelFileDescriptor? = null
    /**
     * -1 means there is no interface; otherwise it holds the descriptor number passed to the
     * iface-to-server loop.
     */
    private var ifaceFd = -1
    private var mainVpnThread: Thread? = null

    /**
     * Replaced on every start command, so a command without the extra clears it and later status
     * messages are dropped.
     */
    private var resultReceiver: ResultReceiver? = null
    private lateinit var configureIntent: PendingIntent
    private lateinit var context: Context

    private lateinit var backendManager: TunnelBackendManager
    private lateinit var notificationManager: TunnelNotificationManager
    private lateinit var vpnConfigurer: TunnelVpnConfigurer
    private lateinit var serverDetector: TunnelServerDetector
    private lateinit var authentication: TunnelAuthentication
    private lateinit var profileResolver: TunnelProfileResolver
    private lateinit var backendSetup: TunnelBackendSetup
    private lateinit var ioHandler: TunnelIoHandler
    /**
     * Volatile because the VPN thread assigns it while disconnect may read it from the main
     * thread.
     */
    @Volatile private var freeVpnSession: FreeVpnSession? = null

    @Volatile private var destroyed = false

    /**
     * Set at the end of the VPN thread and read by finishConnectionIfStopped, which may run on
     * either thread.
     */
    @Volatile private var processFinished = false
    /**
     * Guards connection.finished() so it runs at most once, even when onDestroy and the thread's
     * teardown race.
     */
    private val stateFinished = AtomicBoolean(false)
    /**
     * Set only once and never reset, so after any teardown this instance refuses new connects and
     * disconnect does nothing more.
     */
    private val teardownStarted = AtomicBoolean(false)

    /**
     * These values are passed to the ResultReceiver as its result code.
     */
    companion object {
        private const val STATUS_DISCONNECTED_SYSTEM = 201
        private const val STATUS_DISCONNECTED_USER_REQUEST = 202
        private const val STATUS_DISCONNECTED_VPN_THREAD_INTERRUPTED = 203
    }

    /**
     * The system binds with SERVICE_INTERFACE and gets the VpnService binder; any other binding,
     * such as one from the app, gets WelvilinBinder so it can reach this instance.
     */
    override fun onBind(intent: Intent): IBinder? {
        return if (VpnService.SERVICE_INTERFACE == intent.action) {
            super.onBind(intent)
        } else {
            binder
        }
    }

    /**
     * The helpers must be built here, before any start command, because onStartCommand and
     * disconnect use them directly.
     */
    override fun onCreate() {
        context = applicationContext
        backendManager = TunnelBackendManager(this)
        notificationManager = TunnelNotificationManager(this, logger)
        vpnConfigurer = TunnelVpnConfigurer(this, logger)
        // The detector's warnings go to the logger under the server_detector tag.
        serverDetector = TunnelServerDetector({ logger.w("server_detector", it) })
        authentication = TunnelAuthentication(
            logger = logger,
            jni = jni,
            appConfig = appConfig,
            protect = ::protect,
        )
        val shortestInstance = SingletonShortest.getInstance()
        profileResolver = TunnelProfileResolver(
            context = context,
            logger = logger,
            currentRoute = { shortestInstance.activeRouteState.value },
            loadUserInfo = { SerializableUserInfo.loadFromFile() },
            loadSignIn = { SerializableSignIn.loadFromFile() },
            getStaticNodes = { SingletonStaticNodes.getInstance().getStaticNodes() },
            detectServer = serverDetector::serverAutoDetect,
            setTunnelTarget = jni::setTunnelTarget,
            setNodeMode = jni::nodeModeSet,
            recordRoute = connection::recordRoute,
        )

        val pendingIntent = Intent().apply {
            setClass(context, MainActivity::class.java)
        }
        // Built with FLAG_IMMUTABLE and passed to the VPN builder and to free sessions as the
        // screen to open from the system VPN UI.
        configureIntent =
            PendingIntent.getActivity(
                context,
                0,
                pendingIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

        // Going foreground at once keeps the service from being stopped while it waits for a start
        // command.
        notificationManager.makeForeground()
        logger.i("tunnel", "MainTunnelService created.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent gets no receiver and no action, so the service stops itself and asks not
        // to be restarted.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }

        resultReceiver = intent.getParcelableExtra(packageName + ".RESULT_RECEIVER")

        // FOREGROUND only refreshes the notification, and DISCONNECT tears down without starting a
        // thread.
        if ("FOREGROUND" == intent.action) {
            notificationManager.makeForeground()
            return START_STICKY
        } else if ("DISCONNECT" == intent.action) {
            val statusMsg = context.getString(R.string.disconnecting)
            disconnect(STATUS_DISCONNECTED_USER_REQUEST, statusMsg)
            return START_NOT_STICKY
        }

        notificationManager.makeForeground()
        val thread = mainVpnThread
        // A running thread means a connect is already in progress, and a started teardown can't be
        // undone on this instance, so the command is ignored.
        if ((thread != null && thread.isAlive) || teardownStarted.get()) {
            return START_NOT_STICKY
        }
        // beginConnect is called only from an inactive state; a repeated start then finds the
        // phase already set and passes the next check.
        if (!connection.status.value.isActive) {
            connection.beginConnect()
        }
        // If the connection is not in the CONNECTING phase, no thread is started and the service
        // stops.
        if (connection.status.value.phase != TunnelPhase.CONNECTING) {
            stopSelf()
            return START_NOT_STICKY
        }
        journey.start(JourneyStage.VPN_SERVICE)
        journey.complete()

        // recordTunnelStarted is recorded before the thread starts, so it happens before anything
        // the thread does.
        mainVpnThread = Thread { startVpnProcess() }
        (application as MainApplication).recordTunnelStarted()
        mainVpnThread?.start()
        return START_STICKY
    }

    /**
     * This can run on the main thread (user request or onDestroy) or on the VPN thread (teardown).
     * The compareAndSet lets only the first caller continue.
     */
    private fun disconnect(status: Int, msg: String) {
        if (!teardownStarted.compareAndSet(false, true)) return

        // Only an explicit user request counts as cancelled; system destruction and the end of the
        // thread are both logged as interrupted failures.
        if (status == STATUS_DISCONNECTED_USER_REQUEST) {
            journey.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
        } else {
            journey.finish(JourneyOutcome.FAILED, JourneyReason.INTERRUPTED)
        }

        connection.beginDisconnect()
        logger.i("tunnel", "Disconnecting Welvilin Service...")

        // The interrupt only signals the VPN thread; the closes below release the sockets and
        // backends it may be blocked on.
        mainVpnThread?.interrupt()
        authentication.close()
        freeVpnSession?.close()
        serverDetector.close()
        backendManager.close()

        try {
            // This locks on the service, the same lock as the main loop's closeInterface callback,
            // so the two threads never close the interface at the same time.
            synchronized(this) {
                vpnConfigurer.closeInterface()
            }
        } catch (e: Exception) {
            logger.w("tunnel", "MUDEXP_00002: Failed to close iface: $e")
        }
        iface = null
        ifaceFd = -1
        notificationManager.removeForeground()
        tunnelStat.reset()
        // For example, a user DISCONNECT sends 202 with the disconnecting text, while the teardown
        // at the end of the thread (203) sends nothing.
        if (status != STATUS_DISCONNECTED_VPN_THREAD_INTERRUPTED) {
            // Teardown at the end of the VPN thread is not reported to the receiver
            sendMsg(status, msg)
        }
        // stopSelf leads to onDestroy, which calls disconnect again; the guard makes that second
        // call do nothing.
        stopSelf()
    }

    override fun onDestroy() {
        // If a user or thread teardown already ran, this disconnect returns at once and only the
        // destroyed flag and the finish check take effect.
        val statusMsg = context.getString(R.string.disconnected)
        disconnect(STATUS_DISCONNECTED_SYSTEM, statusMsg)
        destroyed = true
        finishConnectionIfStopped()
        logger.i("tunnel", "MainTunnelService destroyed.")
        super.onDestroy()
    }

    /**
     * For example, if the thread ends first, processFinished is true but destroyed is false, so
     * nothing happens until onDestroy. If no thread was ever started, onDestroy alone finishes the
     * connection.
     */
    private fun finishConnectionIfStopped() {
        if (destroyed && (mainVpnThread == null || processFinished) &&
            stateFinished.compareAndSet(false, true)
        ) {
            // The tunnel interruption record is cleared only when a thread was started, which is
            // when recordTunnelStarted ran.
            if (mainVpnThread != null) {
                (application as MainApplication).clearTunnelInterruption()
            }
            connection.finished()
        }
    }


    /**
     * A new workflow object is built for each call; the snapshot loaded at thread start is given
     * to it instead of being read again.
     */
    private fun runConfigure(
        config: String?,
        snapshot: SerializableSnapshot,
    ): Pair<Int, String?> =
        TunnelConfigureWorkflow(
            context = context,
            logger = logger,
            journey = journey,
            connection = connection,
            lock = this,
            stopping = teardownStarted::get,
            loadSnapshot = { snapshot },
            resolveProfile = { profileResolver.resolve(it, backendHint) },
            exitPrivateIp = { backendHint.exitServerPrivateIp },
            prepareNative = jni::tunnelPrepareBeforeStart,
            configureInterface = { configPattern ->
                vpnConfigurer.configureVpn(configPattern, configureIntent).also { (code, _) ->
                    if (code == 0) {
                        // The interface is captured only on success (code 0), so runMainLoop sees
                        // null after a failed configure.
                        val descriptor = vpnConfigurer.`interface`
                        iface = descriptor
                        ifaceFd = descriptor?.fd ?: -1
                    }
                }
            },
        ).run(config)

    private fun runMainLoop() {
        val localIface = iface
        // This guards the case where configure succeeded but left no interface, or where
        // disconnect cleared it in the meantime.
        if (localIface == null) {
            val statusMsg = context.getString(R.string.failed_to_prepare_vpn)
            throw IOException(statusMsg)
        }
        val iStream = FileInputStream(localIface.fileDescriptor)
        val oStream = FileOutputStream(localIface.fileDescriptor)

        val connectivityManager = this.getSystemService(ConnectivityManager::class.java)
        // network state
        val networkStateChanged = AtomicBoolean(false)
        // NOT_VPN leaves out VPN networks, so this service's own tunnel does not raise changes;
        // only changes of underlying networks with internet access set the flag.
        val networkRequest = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()

        val networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                networkStateChanged.set(true)
            }

            override fun onLost(network: Network) {
                networkStateChanged.set(true)
            }
        }

        val healthMonitor = TunnelHealthMonitor(
            context = context,
            logger = logger,
            connection = connection,
            journey = journey,
            stopping = teardownStarted::get,
            sendMsg = ::sendMsg,
        )

        TunnelDataPathLifecycle(
            context = context,
            logger = logger,
            journey = journey,
            connection = connection,
            stopping = teardownStarted::get,
        ).run(
            iStream,
            oStream,
            registerNetwork = {
                connectivityManager.registerNetworkCallback(networkRequest, networkCallback)
            },
            unregisterNetwork = {
                connectivityManager.unregisterNetworkCallback(networkCallback)
            },
            setupBackends = {
                backendSetup = TunnelBackendSetup(logger, backendManager)
                ioHandler = TunnelIoHandler(logger, jni, backendManager)
                backendSetup.setupBackends(backendHint)
            },
            hasBackends = { backendManager.backends.isNotEmpty() },
            readPackets = { ioHandler.runIfaceToServerLoop(iStream, ifaceFd) },
            writePackets = { ioHandler.runServerToIfaceLoop(oStream) },
            watchMaster = {
                val masterCheck = TunnelMasterCheck(
                    nodeMode = backendHint.nodeMode,
                    exitServerLocation = backendHint.exitServerLocation,
                    heartbeat = jni::tunnelHeartBeat,
                    credits = jni::tunnelCheckCredits,
                )
                healthMonitor.watchMaster(masterCheck::check)
            },
            backendWorkersRunning = backendManager::workersRunning,
            watchHealth = { workersRunning ->
                healthMonitor.watchDataPath(
                    workersAlive = workersRunning,
                    networkChanged = { networkStateChanged.getAndSet(false) },
                    reconnect = backendManager::reconnect,
                    checkHealth = backendManager::checkHealth,
                    hasHealthyBackend = backendManager::hasHealthyBackend,
                )
            },
            closeAuthentication = authentication::close,
            closeBackends = backendManager::close,
            closeInterface = { synchronized(this) { vpnConfigurer.closeInterface() } },
            awaitBackends = backendManager::awaitStopped,
        )
    }

    /**
     * With no receiver, the message is dropped; failures to send are logged and never thrown to
     * the caller.
     */
    private fun sendMsg(status: Int, str: String?) {
        val rr = resultReceiver
        if (rr != null) {
            // The record bundle for the sendMsg
            // key: msg
            // value: The real value of the str
            val b = Bundle()
            b.putString("msg", str)

            try {
                rr.send(status, b)
            } catch (e: Exception) {
                logger.e("tunnel", "MUDEXP_00020: Failed to send message via ResultReceiver: $e", e)
            }
        }
    }
    /**
     * This runs on mainVpnThread. A snapshot whose active config has a free VPN server takes the
     * free path and never starts the regular runner.
     */
    private fun startVpnProcess() {
        val snapshot = SerializableSnapshot.loadFromFile(context)
        val freeVpnCfg = snapshot.activeConfig()

        if (freeVpnCfg?.freeVpnServer != null) {
            runFreeVpn(freeVpnCfg)
            return
        }

        TunnelProcessRunner(
            context = context,
            logger = logger,
            connection = connection,
            journey = journey,
            authenticate = authentication::performAuthentication,
            lastTransportFailure = { authentication.lastTransportFailure },
            authConfig = { authentication.getAuthVpnConfig() },
            configure = { config -> runConfigure(config, snapshot) },
            runDataPath = ::runMainLoop,
            sendMsg = ::sendMsg,
            finishSession = {
                val statusMsg = context.getString(R.string.disconnecting_vpn_end)
                disconnect(STATUS_DISCONNECTED_VPN_THREAD_INTERRUPTED, statusMsg)
                jni.tunnelUnprepareAfterDisconnect()
                authentication.release()
                processFinished = true
                finishConnectionIfStopped()
            },
        ).run()
    }

    /**
     * The finally block runs the same cleanup whether the workflow returns or throws, so a failure
     * still tears down the service and finishes the connection.
     */
    private fun runFreeVpn(snapshot: SerializableSnapshotConfig) {
        try {
            FreeVpnWorkflow(
                context = context,
                logger = logger,
                connection = connection,
                journey = journey,
                performAuthentication = authentication::performAuthentication,
                lastTransportFailure = { authentication.lastTransportFailure },
                fetchOpenVpnConfig = jni::fetchOpenVpnConfig,
                isTeardownStarted = teardownStarted::get,
                createSession = { onInterface, onConnected, onStatus ->
                    FreeVpnSession(
                        service = this,
                        configureIntent = configureIntent,
                        onInterface = onInterface,
                        onConnected = onConnected,
                        onProgress = onStatus,
                        snapshot = snapshot,
                    ).also { freeVpnSession = it }
                },
                sendMsg = ::sendMsg,
            ).run(snapshot)
        } finally {
            // The session is closed before disconnect, which also closes it, so disconnect may see
            // a session that is already closed.
            freeVpnSession?.close()
            authentication.release()
            val statusMsg = context.getString(R.string.disconnecting_vpn_end)
            disconnect(STATUS_DISCONNECTED_VPN_THREAD_INTERRUPTED, statusMsg)
            processFinished = true
            finishConnectionIfStopped()
        }
    }

    /**
     * Gives clients bound through onBind, other than the system, direct access to this service
     * instance.
     */
    inner class WelvilinBinder : Binder() {
        fun getService(): MainTunnelService {
            return this@MainTunnelService
        }
    }
}
