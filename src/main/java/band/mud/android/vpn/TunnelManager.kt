/*
 * Starts and stops the tunnel service on the main thread and records each attempt in the
 * application's journey tracker. connect and disconnect post their work to the main looper and
 * return 0 at once. connectImmediately runs synchronously and needs the main thread. A connect
 * goes ahead only when the service is not running, the route state is ready for the snapshot's
 * active config, and the tunnel connection accepts beginConnect; it then dispatches an intent to
 * MainTunnelService.
 */
package band.mud.android.vpn

import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.widget.Toast
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.MainTunnelService
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.singleton.SingletonShortest
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.isPreparing

/**
 * Each function parameter is called afresh on every use, so the snapshot and the route state are
 * read live, not cached.
 */
class TunnelManager(
    private val mApp: MainApplication,
    private val loadSnapshot: () -> SerializableSnapshot,
    private val routeState: () -> AutomaticRouteState,
    private val refreshRoutes: (SerializableSnapshotConfig) -> Unit,
    private val dispatchService: (Intent) -> Unit
) {

    constructor(mApp: MainApplication) : this(
        mApp = mApp,
        loadSnapshot = { SerializableSnapshot.loadFromFile(mApp) },
        routeState = { SingletonShortest.getInstance().activeRouteState.value },
        refreshRoutes = { config -> mApp.refreshShortestPaths(config) },
        dispatchService = { intent -> mApp.startService(intent) }
    )

    /**
     * Returns 0 before the connect has run, and the Boolean from connectImmediately is dropped.
     */
    fun connect(resultReceiver: ResultReceiver?): Int {
        Handler(Looper.getMainLooper()).post { connectImmediately(resultReceiver) }
        return 0
    }

    /**
     * Returns true once the service intent has been dispatched, or once its dispatch threw and the
     * failure was recorded. Returns false when the service is already running, the route is not
     * ready, or beginConnect refuses.
     */
    fun connectImmediately(resultReceiver: ResultReceiver? = null): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (mApp.isWelvilinServiceRunning()) return false

        mApp.vpnJourney.begin()
        val snapshotConfig = loadSnapshot().activeConfig()
        // When the route is not ready, the journey is closed as a failed route stage and no
        // connect state is claimed.
        if (!routeState().isReadyFor(snapshotConfig)) {
            mApp.vpnJourney.start(JourneyStage.VPN_ROUTE)
            mApp.vpnJourney.finish(
                JourneyOutcome.FAILED,
                JourneyReason.ROUTE_UNAVAILABLE
            )
            // Only trigger a route refresh when one is not already in progress.
            if (snapshotConfig != null && !routeState().phaseFor(snapshotConfig).isPreparing()) {
                refreshRoutes(snapshotConfig)
            }
            Toast.makeText(mApp, R.string.auto_route_not_ready, Toast.LENGTH_LONG).show()
            return false
        }
        // If beginConnect refuses, the method returns before the service stage starts.
        if (!mApp.tunnelConnection.beginConnect()) return false

        mApp.vpnJourney.start(JourneyStage.VPN_SERVICE)

        try {
            dispatchService(serviceIntentForConnect(resultReceiver))
        } catch (e: Exception) {
            mApp.vpnJourney.finish(
                JourneyOutcome.FAILED,
                JourneyReason.SERVICE_START_FAILED
            )
            // Falls back to the localized prepare-failure string when the exception has no
            // message; finished() follows fail() to close the connect begun above.
            mApp.tunnelConnection.fail(e.message ?: mApp.getString(R.string.failed_to_prepare_vpn))
            mApp.tunnelConnection.finished()
        }

        return true
    }

    /**
     * The posted block checks whether the service is running only when it runs on the main thread.
     */
    fun disconnect(resultReceiver: ResultReceiver?): Int {
        Handler(Looper.getMainLooper()).post {
            if (!mApp.isWelvilinServiceRunning()) return@post

            // The journey is marked as cancelled by the user before the disconnect state is set
            // and the DISCONNECT intent is sent.
            mApp.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
            mApp.tunnelConnection.beginDisconnect()
            dispatchService(serviceIntentForDisconnect(resultReceiver))
        }

        return 0
    }

    private fun serviceIntentForDisconnect(resultReceiver: ResultReceiver?): Intent {
        val pkgName: String = mApp.packageName

        var disconnectIntent: Intent = Intent(mApp, MainTunnelService::class.java)
            .setAction("DISCONNECT")

        if (resultReceiver != null) {
            // The extra key is the package name plus ".RESULT_RECEIVER", the same key the connect
            // intent uses.
            disconnectIntent = disconnectIntent.putExtra(pkgName + ".RESULT_RECEIVER", resultReceiver)
        }

        return disconnectIntent
    }

    private fun serviceIntentForConnect(resultReceiver: ResultReceiver?): Intent {
        val pkgName: String = mApp.packageName

        var connectIntent: Intent = Intent(mApp, MainTunnelService::class.java)

        if (resultReceiver != null) {
            connectIntent = connectIntent.putExtra(pkgName + ".RESULT_RECEIVER", resultReceiver)
        }

        return connectIntent
    }
}
