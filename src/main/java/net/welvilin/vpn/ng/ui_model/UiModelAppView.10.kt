package net.welvilin.vpn.ng.ui_model

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.Pair
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.serializable.toUserInfo
import net.welvilin.vpn.ng.singleton.SingletonLogger
import net.welvilin.vpn.ng.tunnel.AutomaticRouteState
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.isPreparing
import net.welvilin.vpn.ng.ui_service.UiServiceSignIn

class UiModelAppView(
    application: Application,
    private val savedState: SavedStateHandle,
    private val dependencies: AppViewDependencies,
) : AndroidViewModel(application) {

    private val app: MainApplication = getApplication()

    private val _uiState = MutableStateFlow(UiModelAppState())
    private lateinit var logger: SingletonLogger
    private val signInService = UiServiceSignIn(app)

    private val _signInNotice = MutableStateFlow<String?>(null)
    private val _guestCaptchaUsername = MutableStateFlow<String?>(null)
    private val _connectionChange = MutableStateFlow<ConnectionChange?>(null)
    private val _activeSnapshot = MutableStateFlow<SerializableSnapshotConfig?>(null)
    private val _userInfo = MutableStateFlow<SerializableUserInfoUser?>(null)
    private var initialUserInfoLoad: Job? = null
    private val automaticRouteState: StateFlow<AutomaticRouteState> =
        dependencies.shortest.automaticRouteState
    private val _accountRefreshError = MutableStateFlow<String?>(null)
    private var lastAccountRefresh = 0L
    private var forceAccountRefresh = false
    fun cancelConnectionJourney() {
        app.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
    }

    suspend fun prepareActiveConnection(): Pair<Boolean, String> {
        app.vpnJourney.start(JourneyStage.VPN_VALIDATE)
        try {
            val snapshot = _activeSnapshot.value
                ?: run {
                    app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.CONFIG_INVALID)
                    return false to app.getString(R.string.connection_choose_server)
                }
            val validation = validateConnectionSettings(snapshot)
            if (!validation.first) {
                app.vpnJourney.finish(JourneyOutcome.FAILED, validationJourneyReason(snapshot))
                return validation
            }
            // The validation stage completes before the route stage starts, and success returns an
            // empty message.
            app.vpnJourney.complete()
            return awaitPreparedConnectionRoute(snapshot)
        } catch (exception: CancellationException) {
            app.vpnJourney.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
            throw exception
        } catch (exception: Exception) {
            app.vpnJourney.finish(JourneyOutcome.FAILED, JourneyReason.UNKNOWN)
            throw exception
        }
    }

    private suspend fun awaitPreparedConnectionRoute(
        snapshot: SerializableSnapshotConfig,
    ): Pair<Boolean, String> {
        val routeState = automaticRouteState.value
        // When the route is already ready, no route stage is recorded.
        if (routeState.isReadyFor(snapshot)) {
            return true to ""
        }

        app.vpnJourney.start(JourneyStage.VPN_ROUTE)
        // Only start a new route measurement when none is already running for this config.
        if (!routeState.phaseFor(snapshot).isPreparing()) {
            dependencies.shortest.refreshActiveSnapshot(snapshot, true)
        }
        return awaitConnectionRoute().also { (ready, _) ->
            if (ready) app.vpnJourney.complete() else {
                app.vpnJourney.finish(
                    JourneyOutcome.FAILED,
                    routeJourneyReason(automaticRouteState.value.failure),
                )
            }
        }
    }
    suspend fun undoConnectionChange(change: ConnectionChange): Pair<Boolean, String> {
        // Cleared first, so even an unavailable undo withdraws the offer.
        _connectionChange.value = null
        val before = change.before
        // Undo applies only while the active snapshot is still the one this change produced. Once
        // another change has replaced it, undoing would overwrite that later choice.
        if (before == null || _activeSnapshot.value != change.after) {
            return false to app.getString(R.string.workflow_undo_unavailable)
        }
        val connected = app.tunnelConnection.status.value.phase == TunnelPhase.CONNECTED
        // Reapplied with the current connected state, so a connected tunnel stays connected. The
        // pending change is cleared again once applying finishes.
        return applyConnection(before, connected, change.after)
            .also { _connectionChange.value = null }
    }

    /** Forces the next resume refresh to reload the account. */
    fun accountPageOpened() {
        forceAccountRefresh = true
    }

    /** Refreshes the account when the app resumes. Guests and forced refreshes always
     * reload; otherwise a refresh within the last 30 seconds is not repeated. */
    suspend fun refreshAccountOnResume() {
        val username = _uiState.value.signInUsername.takeIf { it.isNotBlank() } ?: return
        // elapsedRealtime is monotonic, so wall-clock changes cannot shorten or stretch the
        // 30-second window.
        val lastSignIn = SystemClock.elapsedRealtime()
        // A missing user info counts as not a guest. For example, at 100_000 ms with the last
        // refresh at 80_000 ms, the 20_000 ms gap skips the reload.
        if (_userInfo.value?.guest != true && forceAccountRefresh.not() &&
            lastSignIn - lastAccountRefresh < 30_000L
        ) return
        // Reset before the request, so one page open forces only one reload.
        forceAccountRefresh = false
        val (refreshed, _) = refreshUserInfo()
        // Keep the existing view if the signed-in user changed or a sign-in notice
        // appeared while this request was completing in the background.
        if (_uiState.value.signInUsername != username || _signInNotice.value != null) return
        _accountRefreshError.value =
            if (refreshed) null else app.getString(R.string.workflow_account_refresh_failed)
    }

    /** Marks the automatic sign-in update as tried. */
    private fun signInAutoUpdateTried() {
        _uiState.update {
            it.copy(
                signInAutoUpdateTried = true,
            )
        }
    }

    /** Publishes the current automatic sign-in update state. */
    private fun signInAutoUpdateState(message: String) {
        _uiState.update {
            it.copy(
                signInAutoUpdateState = message,
            )
        }
    }

    /**
     * Resets all sign-in states.
     */
    internal fun signInReset() {
        app.signedInUid = null
        // Removed so a restored view model does not bring back the previous uid.
        savedState.remove<Any?>("signed_in_uid")
        _uiState.update {
            it.copy(
                isLoading = false,
                signInAutoUpdateTried = false,
                signInAutoUpdateState = "SigningIn",
                signInUsername = "",
                isSignedIn = false,
            )
        }
    }

    /**
     * Retrieves the latest sign-in data
     * and updates user/server data.
     */
    private suspend fun syncSignInData() {
        val latestSignInData = signInService.getLatestSignInData()
        _signInNotice.value = null
        _guestCaptchaUsername.value = null
        // Cancelled before publishing new user info, so a slower initial load cannot overwrite
        // data from the latest sign-in.
        initialUserInfoLoad?.cancel()
        _userInfo.value = latestSignInData?.user?.toUserInfo()
        app.tunnelConnection.clearFailure()

        // Sets signedInUid before the connection is prepared from the same data.
        updateSignInData(latestSignInData)
        prepareAccountConnection(latestSignInData)

        // Refresh the account in the background.
        viewModelScope.launch {
            refreshUserInfo()
        }
    }

    private fun prepareAccountConnection(signInData: SerializableSignIn?) {
        if (app.isWelvilinServiceRunning()) return
        dependencies.shortest.refreshActiveSnapshot(_activeSnapshot.value)
        // A missing, zero or negative uid skips measurement preparation, but the snapshot refresh
        // above has already run.
        val uid = signInData?.user?.uid?.takeIf { it > 0 } ?: return
        viewModelScope.launch {
            try {
                dependencies.prepareMeasurements(uid)
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                logger.w("rtt", "MUDEXP_00349: Initial connection preparation is not ready: ${exception.message}")
            }
        }
    }

    private fun updateSignInData(serializableSignIn: SerializableSignIn?) {
        dependencies.logAccount(app, serializableSignIn?.user?.username)
        app.signedInUid = serializableSignIn?.user?.uid
        // Saved so a recreated view model can restore it; a null sign-in stores null.
        savedState["signed_in_uid"] = app.signedInUid
        // A null sign-in yields an empty username and signed-out state.
        _uiState.update {
            it.copy(
                isLoading = false,
                signInAutoUpdateTried = true,
                signInUsername = serializableSignIn?.user?.username.orEmpty(),
                isSignedIn = serializableSignIn?.user?.username != null,
            )
        }
    }

}
