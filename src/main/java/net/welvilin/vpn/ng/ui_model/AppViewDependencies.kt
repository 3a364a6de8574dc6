package net.welvilin.vpn.ng.ui_model

import android.content.Context
import android.net.VpnService
import band.mud.android.vpn.TunnelManager
import java.util.concurrent.TimeUnit
import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.diagnostics.DiagnosticContext
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.publicip.PublicIpResult
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.singleton.SingletonDestinationHints
import net.welvilin.vpn.ng.singleton.SingletonRttCheck
import net.welvilin.vpn.ng.singleton.SingletonShortest
import net.welvilin.vpn.ng.singleton.SingletonStaticNodes
import net.welvilin.vpn.ng.tunnel.TunnelStatus
import net.welvilin.vpn.ng.ui_service.UiServiceCreditsBilling
import net.welvilin.vpn.ng.ui_service.UiServiceProblemReport
import net.welvilin.vpn.ng.ui_service.UiServiceSignIn
import net.welvilin.vpn.ng.ui_service.UiServiceSignUp
import net.welvilin.vpn.ng.ui_service.UiServiceUserInfo
import okhttp3.OkHttpClient

/**
 * Dependency set consumed by the app screens: sign-in / account / routing / destination /
 * tunnel / diagnostics collaborators. Every field has a default that uses the real
 * implementation.
 */
class AppViewDependencies(
    // Sign-in
    val signIn: UiServiceSignIn = UiServiceSignIn(),
    val signUp: UiServiceSignUp = UiServiceSignUp(),
    // Screen-owned service objects.
    val userInfo: UiServiceUserInfo = UiServiceUserInfo(),
    val billing: UiServiceCreditsBilling = UiServiceCreditsBilling(),
    val report: UiServiceProblemReport? = null,
    // Domain singletons needed by the screens.
    val shortest: SingletonShortest = SingletonShortest.getInstance(),
    val staticNodes: SingletonStaticNodes = SingletonStaticNodes.getInstance(),
    val destinationHints: SingletonDestinationHints = SingletonDestinationHints.getInstance(),
    // Prepares RTT measurements for the given uid.
    val prepareMeasurements: suspend (Int) -> Unit = { uid ->
        SingletonRttCheck.getInstanceSync().prepareForRoutes(
            uid = uid,
            onProgress = { _ -> },
        )
    },
    val rtt: SingletonRttCheck = SingletonRttCheck.getInstanceSync(),
    val hasMeasurements: () -> Boolean = {
        SingletonRttCheck.getInstanceSync().hasPreparedMeasurements
    },

    // Tunnel control through TunnelManager / VpnService.
    val requestDisconnect: (MainApplication) -> Unit = { app ->
        TunnelManager(app).disconnect(null)
    },
    val needsVpnPermission: (MainApplication) -> Boolean = { app ->
        VpnService.prepare(app) != null
    },
    val requestConnect: (MainApplication) -> Boolean = { app ->
        TunnelManager(app).connectImmediately()
    },
    val disconnectTimeoutMillis: Long = 15_000L,
    val connectTimeoutMillis: Long = 45_000L,
    val freeVpnConnectTimeoutMillis: Long = 210_000L,
    val logAccount: (MainApplication, String?) -> Unit = { app, username ->
        app.logReports.setUsername(username)
    },
    val configChanged: (MainApplication) -> Unit = { app ->
        app.confSyncSendSignal()
    },
    val backupChanged: (MainApplication) -> Unit = { app ->
        app.backupConfigSendSignal()
    },
    // Diagnostic tunnel reachability probes.
    val reachabilityPort: ((String, Int, Int) -> JourneyReason?)? = null,
    val reachabilityClient: () -> OkHttpClient = {
        OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .writeTimeout(3, TimeUnit.SECONDS)
            .build()
    },
    val packetCaptureStatus: () -> Int = { JniWrapper.getInstance().packetCaptureStatus() },
    val packetCaptureStart: () -> Boolean = { JniWrapper.getInstance().packetCaptureStart() },
    val packetCaptureStop: () -> Unit = { JniWrapper.getInstance().packetCaptureStop() },
    val publicIpFetch: (suspend () -> PublicIpResult)? = null,
    val diagnosticContext: ((TunnelStatus) -> DiagnosticContext)? = null,
    val diagnosticFetch: (suspend (() -> Unit) -> PublicIpResult)? = null,
    val backupAuthorization: () -> String? = { SerializableSignIn.loadFromFile()?.user?.jwt },
    val backupClient: () -> OkHttpClient = {
        OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    },
    // Opens the Play Store purchase history.
    val showGooglePlayPurchaseHistory: suspend (Context, UiModelAppView) -> Unit = ::openGooglePlayPurchaseHistory,
)
