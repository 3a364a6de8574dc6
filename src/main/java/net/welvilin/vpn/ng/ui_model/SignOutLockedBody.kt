/*
 * Signs out one session generation: it clears login data, authentication, any ended guest
 * credential and the account UI state. It returns false if that generation is no longer current.
 */
package net.welvilin.vpn.ng.ui_model

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Job
import net.welvilin.vpn.ng.network.AccountSession
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.ui_service.GuestSessionEnd

internal suspend fun UiModelAppView.signOutLockedBody(
    generation: Long,
    endedGuest: GuestSessionEnd?,
): Boolean {
    // A false commit result for this generation ends the call with false before any sign-out work.
    if (
        !AccountSession.guard.commit(generation, coroutineContext[Job]) {
            appConfig.setLoginData(false)
        }
    ) return false
    val clearedAuthentication = signOutService.signOut(generation)
    if (endedGuest != null) {
        signInService.clearEndedGuestCredential(
            endedGuest.uid,
            endedGuest.username,
            generation,
        )
    }
    // If another generation became current during the sign-out calls, returns false and leaves UI
    // state untouched.
    if (AccountSession.guard.current() != generation) return false
    // Explicit sign-out never reveals a completed guest username.
    suggestedUsername = when {
        endedGuest != null -> ""
        _userInfo.value?.guest == true -> ""
        else -> _uiState.value.signInUsername
    }
    _guestSetupPending.value = false
    _userInfo.value = null
    _connectionChange.value = null
    _candidateSnapshot.value = null
    _accountRefreshError.value = null
    app.clearTunnelInterruption()
    signInReset()
    return clearedAuthentication
}
