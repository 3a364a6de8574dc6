package net.welvilin.vpn.ng.ui_model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.network.AccountSession
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.tunnel.AutomaticRoutePhase
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.RouteFailure
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.ui_service.UiServiceSignIn
import net.welvilin.vpn.ng.ui_service.UiServiceUserInfo

class UiModelAppView(
    application: Application,
    internal val dependencies: AppViewDependencies,
) : AndroidViewModel(application) {

    private var authenticationStarted = false
    private var autoSignInJob: Job? = null
    private var connectivityJob: Job? = null

    internal val app = getApplication<MainApplication>()
    private val signInService: UiServiceSignIn = dependencies.signInService
    private val userInfoService: UiServiceUserInfo = dependencies.userInfoService

    internal var suggestedUsername: String? = null

    internal val _activeSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
    private val automaticRouteState: StateFlow<AutomaticRouteState> = app.tunnelConnection.automaticRouteState

    /**
     * Automatic sign-in: waits for the connectivity check, tries the stored account and,
     * failing that, a saved guest session whose end may still need to be recovered.
     */
    suspend fun signInAutoStart() {
        signInAutoUpdateState("SigningIn")
        // Keeps this coroutine's own job, so the sign-in can be reached through autoSignInJob
        // while it runs.
        autoSignInJob = coroutineContext[Job]
        firewallTestStart()
        // A null job is not joined, so sign-in then goes ahead without waiting for a connectivity
        // check.
        connectivityJob?.join()
        authenticationStarted = true
        suggestedUsername = withContext(Dispatchers.IO) { AccountSession.loadSuggestedUsername() }
        val generation = AccountSession.guard.begin()
        val signedIn = signInService.signInAuto(generation).first
        // If the coroutine was cancelled during signInAuto, this throws, and no success or failure
        // state is published.
        coroutineContext.ensureActive()
        if (signedIn) {
            syncSignInData()
            signInAutoUpdateState("Success")
            signInAutoUpdateTried()
            return
        }
        val savedGuest = withContext(Dispatchers.IO) { AccountSession.hasSavedGuestCredentials() }
        // A newer sign-in attempt invalidates this generation.
        if (savedGuest && AccountSession.guard.current() == generation) {
            val endedGuestSession = userInfoService.fetchUserInfoResult(generation).endedGuestSession
            if (endedGuestSession != null) {
                recoverEndedGuestSession(endedGuestSession)
            }
        }
        signInAutoUpdateState("Failed")
        signInAutoUpdateTried()
    }

    /**
     * Requests a disconnect and waits, up to the disconnect timeout, for the tunnel
     * to confirm that it stopped.
     */
    private suspend fun stopConnection(): Boolean {
        // A service that is not running counts as already stopped.
        if (!app.isWelvilinServiceRunning()) return true
        val dependencies = dependencies
        dependencies.requestDisconnect(app)
        // A timeout gives null, which is reported as false, and the disconnect request is not
        // withdrawn.
        return withTimeoutOrNull(dependencies.disconnectTimeoutMillis) {
            app.tunnelConnection.status.first { isStopConfirmed(it) }
            true
        } ?: false
    }

    /** Waits for the route preparation of exactly the chosen snapshot. */
    suspend fun awaitConnectionRoute(): Pair<Boolean, String> {
        val snapshot = _activeSnapshot.value
            ?: return false to app.getString(R.string.connection_choose_server)
        // Also ends the wait when another snapshot is chosen, so a stale choice never waits
        // forever.
        val outcome = automaticRouteState.first { state ->
            _activeSnapshot.value != snapshot ||
                state.isReadyFor(snapshot) ||
                state.phaseFor(snapshot) == AutomaticRoutePhase.FAILED
        }
        // Check again, because the wait may have ended only because the snapshot changed.
        if (_activeSnapshot.value == snapshot && outcome.isReadyFor(snapshot)) {
            return true to ""
        }
        return false to app.getString(
            when (outcome.failure) {
                RouteFailure.MEASUREMENT -> R.string.route_prepare_measurement_failed
                RouteFailure.SYNC -> R.string.route_prepare_sync_failed
                RouteFailure.ROUTE -> R.string.route_prepare_route_failed
            }
        )
    }

    /**
     * Connects and waits for the tunnel to reach CONNECTED within the connect timeout;
     * on failure the message is the tunnel's own error or a generic one.
     */
    private suspend fun connectAndAwait(): Pair<Boolean, String> {
        val dependencies = dependencies
        if (dependencies.needsVpnPermission(app)) {
            app.vpnJourney.start(JourneyStage.VPN_PERMISSION)
            // The denied permission is logged as a cancelled journey before returning, and no
            // connect is requested.
            app.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.PERMISSION_DENIED)
            return false to app.getString(R.string.workflow_permission_needed)
        }
        // Runs on the main thread; immediate skips the extra dispatch when the caller is already
        // on it.
        val connecting = withContext(Dispatchers.Main.immediate) { dependencies.requestConnect(app) }
        if (!connecting) return false to app.getString(R.string.connection_failed)
        val snapshot = _activeSnapshot.value
        // A snapshot that names a free VPN server gets its own connect timeout.
        val timeout = if (snapshot?.freeVpnServer != null) {
            dependencies.freeVpnConnectTimeoutMillis
        } else {
            dependencies.connectTimeoutMillis
        }
        val outcome = withTimeoutOrNull(timeout) { awaitConnectedStatus() }
        return if (outcome?.phase == TunnelPhase.CONNECTED) {
            true to ""
        } else {
            // A null outcome means the timeout ran out, so the generic message is used.
            false to (outcome?.error ?: app.getString(R.string.connection_failed))
        }
    }

}
