package net.welvilin.vpn.ng.ui_model

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.diagnostics.journeyNetworkReason
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.serializable.SerializableUserInfoUser
import net.welvilin.vpn.ng.singleton.SingletonLogger
import net.welvilin.vpn.ng.ui_service.UiServiceSignIn
import net.welvilin.vpn.ng.ui_service.UiServiceSignUp
import okhttp3.Request
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.CancellationException
import kotlin.io.use

// View model that drives sign-up, sign-in, guest start and the network reachability check
// of the login flow.
// Members used here but declared in other parts:
// suspend fun signOut(): Boolean
// private suspend fun syncSignInData()
class UiModelAppView(application: Application) : AndroidViewModel(application) {

    private lateinit var dependencies: AppViewDependencies
    private lateinit var app: MainApplication
    private var forceAccountRefresh: Boolean = false
    private var preferExistingLogin: Boolean = false
    private val _userInfo = MutableStateFlow<SerializableUserInfoUser?>(null)
    private val _registrationResult = MutableStateFlow<UiRegistrationResult?>(null)
    private var logger: SingletonLogger = SingletonLogger.getInstance()
    private val signUpService = UiServiceSignUp(logger)
    private val signInService = UiServiceSignIn(logger, 0, "", "")
    private val _guestCaptchaUsername = MutableStateFlow<String?>(null)
    private val _guestSetupPending = MutableStateFlow(false)
    private var authenticationStarted: Boolean = false

    /**
     * Runs on the IO dispatcher because the socket connect blocks for up to its timeout.
     */
    private suspend fun firewallTestMain(): Boolean = withContext(Dispatchers.IO) {
        val diagnostics = app.onboardingDiagnostics
        val attempt = diagnostics.begin(JourneyStage.SERVICE_REACHABILITY)
        try {
            // Tests can inject their own port check; otherwise a plain TCP connect is used.
            val portFailure = dependencies.reachabilityPort ?: ::firewallTestPortFailure
            // The TCP port check comes first; the HTTP request is only sent when it passes. The
            // timeout is in milliseconds (3 s).
            val reason = portFailure("203.0.113.10", 10009, 3000)
            if (reason != null) {
                logger.w("firewall_test", "MUDEXP_00100: Service reachability check failed: $reason")
                attempt.finish(JourneyOutcome.FAILED, reason)
                return@withContext false
            }
            val request = Request.Builder().url("https://service.example/api/reqheaders").build()
            val response = dependencies.reachabilityClient().newCall(request).awaitText()
            if (!response.isSuccessful) {
                logger.w("firewall_test", "MUDEXP_00102: Reachability HTTP ${response.code}")
                attempt.finish(JourneyOutcome.FAILED, JourneyReason.HTTP_ERROR, response.code)
                return@withContext false
            }
            attempt.finish(JourneyOutcome.SUCCESS, httpCode = response.code)
            true
        } catch (error: CancellationException) {
            attempt.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
            throw error
        } catch (error: Exception) {
            val reason = journeyNetworkReason(error, diagnostics.currentNetwork())
            logger.w("firewall_test", "MUDEXP_00103: Reachability check failed: $reason")
            attempt.finish(JourneyOutcome.FAILED, reason)
            false
        }
    }

    private fun firewallTestPortFailure(ip: String, port: Int, timeout: Int): JourneyReason? {
        return try {
            // use closes the socket whether or not the connect succeeds.
            Socket().use { it.connect(InetSocketAddress(ip, port), timeout) }
            null
        } catch (error: Exception) {
            // Timeouts map straight to CONNECT_TIMEOUT; other errors are classified against the
            // current network.
            if (error is SocketTimeoutException) {
                JourneyReason.CONNECT_TIMEOUT
            } else {
                journeyNetworkReason(error, app.onboardingDiagnostics.currentNetwork())
            }
        }
    }

    suspend fun signup(
        username: String,
        password: String,
        email: String,
        firewallBypassModeEnabled: Boolean
    ): Pair<Boolean, String> {
        authenticationStarted = true
        val result = signUpService.signup(
            username,
            password,
            email,
            firewallBypassModeEnabled
        )
        if (!result.first) return result
        // Sign-in and the registration result use the trimmed, lower-cased name, e.g. " Alice "
        // becomes "alice".
        val normalizedUsername = username.trim().lowercase()
        val signInResult = try {
            signIn(
                username = normalizedUsername,
                password = password,
                rememberMe = true,
                firewallBypassModeEnabled = firewallBypassModeEnabled
            )
        } catch (error: CancellationException) {
            // Rethrown so coroutine cancellation is not turned into a failed sign-in.
            throw error
        } catch (error: Exception) {
            logger.e("signup", "MUDEXP_00347: Account created but automatic sign-in failed", error)
            false to ""
        }
        // The account already exists at this point, so the sign-up result is still returned; a
        // failed automatic sign-in is reported only through the registration result.
        if (!signInResult.first) {
            _registrationResult.value = UiRegistrationResult(
                normalizedUsername,
                "${app.getString(R.string.workflow_signup_login_failed)} ${signInResult.second}"
            )
        }
        return result
    }

    fun consumeRegistrationResult() {
        _registrationResult.value = null
    }

    suspend fun signIn(
        username: String,
        password: String,
        rememberMe: Boolean,
        firewallBypassModeEnabled: Boolean
    ): Pair<Boolean, String> {
        authenticationStarted = true
        val result = signInService.signIn(username, password, rememberMe, firewallBypassModeEnabled)
        // On failure no view model state is changed.
        if (!result.first) return result
        preferExistingLogin = false
        _guestSetupPending.value = false
        syncSignInData()
        _registrationResult.value = null
        return result
    }

    suspend fun startGuest(firewallBypassModeEnabled: Boolean): Pair<Boolean, String> {
        authenticationStarted = true
        // Cleared before the attempt so a captcha name from an earlier failure does not linger; it
        // is set again only if this attempt fails.
        _guestCaptchaUsername.value = null
        val result = signInService.signInGuestResult(firewallBypassModeEnabled)
        if (!result.success) {
            _guestCaptchaUsername.value = result.captchaUsername
        } else {
            preferExistingLogin = false
            // A guest start marks setup as pending, while a regular sign-in clears it.
            _guestSetupPending.value = true
            syncSignInData()
            _registrationResult.value = null
        }
        return result.asPair()
    }

    suspend fun guestConversionLink(): Pair<Boolean, String> {
        val result = signInService.guestConversionLink()
        if (result.first) {
            // Set only when a link was obtained.
            forceAccountRefresh = true
        }
        return result
    }

    suspend fun signInWithConvertedAccount(): Boolean {
        val userInfo = _userInfo.value
        // Only a signed-in guest can switch; a null user also returns false.
        if (userInfo?.guest != true) return false
        preferExistingLogin = true
        val signedOut = signOut()
        // Reset so a failed sign-out does not leave the flag set for a later login.
        if (!signedOut) preferExistingLogin = false
        return signedOut
    }

}
