package net.welvilin.vpn.ng.ui_model

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.network.AccountSession
import net.welvilin.vpn.ng.report.ProblemReportWorkflow
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.singleton.SingletonLogger
import net.welvilin.vpn.ng.ui_service.GuestSessionEnd
import net.welvilin.vpn.ng.ui_service.UiServiceSignIn

class UiModelAppView(private val app: MainApplication) :
    AndroidViewModel(app) {

    private val _uiState = MutableStateFlow(UiModelAppState())

    private lateinit var logger: SingletonLogger

    private lateinit var signInService: UiServiceSignIn
    private val problemReport = ProblemReportWorkflow(app)

    private var autoSignInJob: Job? = null
    private var guestRecoveryJob: Job? = null
    private val connectionChangeMutex = Mutex()
    private var preferExistingLogin = false
    private val _accountRefreshError = MutableStateFlow<String?>(null)
    private val _signInNotice = MutableStateFlow<String?>(null)
    private val _guestCaptchaUsername = MutableStateFlow<String?>(null)
    private val _userInfo = MutableStateFlow<SerializableUserInfoUser?>(null)
    private var initialUserInfoLoad: Job? = null

    suspend fun deleteGuestAccount(): Pair<Boolean, String> = connectionChangeMutex.withLock {
        val current = _userInfo.value
        if (current == null || !current.guest) {
            return false to app.getString(R.string.guest_delete_failed)
        }
        // The connection must stop before the account is deleted; a timeout leaves the account
        // untouched.
        if (!stopConnection()) {
            return false to app.getString(R.string.workflow_stop_timeout)
        }
        val (ok, msg) = signInService.deleteGuestAccount()
        if (!ok) return false to msg
        return if (signOutLocked()) {
            true to ""
        } else {
            false to app.getString(R.string.guest_delete_failed)
        }
    }

    suspend fun forgetGuest(): Boolean {
        // A signed-in session cannot forget its guest account
        if (_uiState.value.signInIsSignedIn) return false
        val forgotten = signInService.forgetGuest()
        if (forgotten) {
            _guestCaptchaUsername.value = null
        }
        return forgotten
    }

    suspend fun signOut(): Boolean = connectionChangeMutex.withLock { signOutLocked() }

    private fun matchesEndedGuest(endedGuest: GuestSessionEnd): Boolean {
        // A guest end from an older generation never matches; when signed out, any
        // current-generation end matches.
        if (AccountSession.guard.current() != endedGuest.generation) return false
        if (!_uiState.value.signInIsSignedIn) return true
        val user = _userInfo.value
        return user != null
            && user.guest
            && user.uid == endedGuest.uid
            && user.username == endedGuest.username
    }

    internal suspend fun recoverEndedGuestSession(endedGuest: GuestSessionEnd) {
        connectionChangeMutex.withLock {
            if (!matchesEndedGuest(endedGuest)) return
            val message = app.getString(R.string.guest_session_ended)
            preferExistingLogin = true
            _signInNotice.value = message
            val signedOut = signOutLocked(endedGuest)
            // Re-checked after the failed sign-out: retry only while this ended guest is still the
            // active session.
            if (!signedOut && matchesEndedGuest(endedGuest)) {
                _accountRefreshError.value = "$message ${
                    app.getString(R.string.workflow_stop_timeout)
                }"
                // At most one retry job runs, and only while the service is still up.
                if (app.isWelvilinServiceRunning()
                    && guestRecoveryJob?.isActive != true
                ) {
                    guestRecoveryJob = viewModelScope.launch {
                        recoverEndedGuestSessionBody(endedGuest)
                    }
                }
            }
        }
    }

    private suspend fun signOutLocked(
        endedGuest: GuestSessionEnd? = null,
    ): Boolean {
        // The match is checked before and after stopConnection because stopping suspends and the
        // session may change meanwhile; a stale guest end must not sign out a newer session.
        if (endedGuest != null && !matchesEndedGuest(endedGuest)) return false
        if (!stopConnection()) return false
        if (endedGuest != null && !matchesEndedGuest(endedGuest)) return false
        try {
            problemReport.clear()
        } catch (_: IOException) {
            logger.w("report", "MUDEXP_00348: Could not remove saved report draft")
        }
        val generation = if (endedGuest == null) {
            AccountSession.guard.begin()
        } else {
            // Only starts a new generation if the ended guest's generation is still current; null
            // means another change won, so nothing is signed out.
            AccountSession.guard.beginIfCurrent(endedGuest.generation) ?: return false
        }
        // Stop any in-flight initial userinfo fetch from racing
        // the sign-out.
        initialUserInfoLoad?.cancel()
        // The generation has already moved on here, so the body runs even if the caller is
        // cancelled, so sign-out is not left half done.
        return withContext(NonCancellable) {
            signOutLockedBody(generation, endedGuest)
        }
    }

    fun cancelAutoSignIn() {
        // Starts a new generation before cancelling, so checks against the old generation stop
        // matching.
        AccountSession.guard.begin()
        autoSignInJob?.cancel()
        signInAutoUpdateTried()
        signInAutoUpdateState("Cancelled")
    }
}
