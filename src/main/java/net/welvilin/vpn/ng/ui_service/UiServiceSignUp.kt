/*
 * Signs up a new account by posting a form to the sign-up endpoint on the IO dispatcher and turns
 * the outcome into a (success, message) pair for the UI. Each call opens an onboarding diagnostics
 * attempt for the sign-up stage and finishes it with the HTTP and API statuses reached so far.
 * Every failure path, whether an HTTP error, a rejected or malformed reply, or a network error,
 * goes through failSignUp, which records the outcome, logs it and returns the message.
 * Cancellation is recorded separately and rethrown.
 */
package net.welvilin.vpn.ng.ui_service

import java.util.Locale
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.diagnostics.journeyNetworkReason
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.serializable.SerializableSignUpResponse

import okhttp3.OkHttpClient

/**
 * The default factory builds a new client on every signup call, with a 30 second limit on the
 * whole call and 10 seconds each for connect, read and write.
 */
class UiServiceSignUp(
    private val clientFactory: () -> OkHttpClient = {
        okhttp3.OkHttpClient.Builder()
            .callTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
            .connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .readTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .writeTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
            .build()
    }
) {
    private val logger = net.welvilin.vpn.ng.singleton.SingletonLogger.getInstance()
    private var appConfig = net.welvilin.vpn.ng.singleton.SingletonAppConfig.getInstance()

    suspend fun signup(usernameOriginal: String, password: String, emailOriginal: String, firewallBypassModeEnabled: Boolean): Pair<Boolean, String> {
        // Locale.ROOT keeps lowercasing independent of the device locale, so "  Alice " always
        // becomes "alice"; the email is only trimmed and keeps its case.
        val username = usernameOriginal.trim().lowercase(Locale.ROOT)
        val email = emailOriginal.trim()

        return withContext(Dispatchers.IO) {
            val app = net.welvilin.vpn.ng.MainApplication.getInstance()
            val attempt = app.onboardingDiagnostics.begin(JourneyStage.SIGN_UP)
            // Both statuses stay null until a response or decoded body provides them, so a null
            // HTTP status in a failure or cancellation record means no response arrived.
            var httpStatus: Int? = null
            var apiStatus: Int? = null
            val genericFailure = app.getString(net.welvilin.vpn.ng.R.string.sign_up_failed)
            try {
                // The flag is written to shared config before the request and is not reset if
                // sign-up fails.
                appConfig.setFirewallBypassModeEnabled(firewallBypassModeEnabled)

                val body = okhttp3.FormBody.Builder()
                    .add("username", username)
                    .add("password", password)
                    .add("device", "android")
                    .add("version", "5.1.16")
                    .add("email", email)
                    .build()

                val url = appConfig.u("https://vpn-service.example/api/signup")
                val request = okhttp3.Request.Builder()
                    .url(url)
                    .addHeader("Accept-Language", java.util.Locale.getDefault().toLanguageTag())
                    .post(body)
                    .build()

                val response = clientFactory().newCall(request).awaitText(1_048_576L)
                httpStatus = response.code
                // A non-2xx answer fails before the body is parsed, so apiStatus is still null in
                // the record.
                if (!response.isSuccessful) {
                    return@withContext failSignUp(
                        attempt,
                        httpStatus,
                        apiStatus,
                        JourneyReason.HTTP_ERROR,
                        genericFailure
                    )
                }

                val jsonResponse =
                    kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
                        .decodeFromString(SerializableSignUpResponse.serializer(), response.text)
                apiStatus = jsonResponse.status

                // Success depends on the JSON status field rather than the HTTP code; a missing
                // info text yields an empty string.
                if (jsonResponse.status == 200) {
                    attempt.finish(JourneyOutcome.SUCCESS, httpStatus = httpStatus, serviceStatus = apiStatus)
                    Pair(true, jsonResponse.info ?: "")
                } else {
                    // API status 0 counts as an invalid response, and any other non-200 value,
                    // such as 400, counts as a rejection; the server's error text is preferred
                    // over the generic message.
                    val reason = if (jsonResponse.status == 0) {
                        JourneyReason.INVALID_RESPONSE
                    } else {
                        JourneyReason.SIGNUP_REJECTED
                    }
                    failSignUp(
                        attempt,
                        httpStatus,
                        apiStatus,
                        reason,
                        jsonResponse.error ?: genericFailure
                    )
                }
            } catch (error: CancellationException) {
                // java.util.concurrent.CancellationException is itself an Exception, so this catch
                // must come first, or cancellation would be logged as a failure and swallowed.
                attempt.finish(
                    JourneyOutcome.CANCELLED,
                    JourneyReason.USER_CANCELLED,
                    httpStatus,
                    apiStatus
                )
                // Rethrowing lets coroutine cancellation keep propagating to the caller.
                throw error
            } catch (error: Exception) {
                // A parse failure after an HTTP answer means the body was malformed, not the network.
                val reason = if (httpStatus != null && error is IllegalArgumentException) {
                    // Decoding errors from kotlinx.serialization are IllegalArgumentException
                    // subclasses, so a 200 answer with non-JSON text ends here, while an exception
                    // raised with no HTTP status set goes to the network classifier.
                    JourneyReason.INVALID_RESPONSE
                } else {
                    journeyNetworkReason(error, app.onboardingDiagnostics.currentNetwork())
                }
                failSignUp(attempt, httpStatus, apiStatus, reason, genericFailure)
            }
        }
    }

    // Finishes the attempt as FAILED, logs only the reason and status codes without the username
    // or password, and returns false with the given message.
    private fun failSignUp(
        attempt: net.welvilin.vpn.ng.diagnostics.JourneyAttempt,
        httpStatus: Int?,
        apiStatus: Int?,
        reason: JourneyReason,
        message: String
    ): Pair<Boolean, String> {
        attempt.finish(
            JourneyOutcome.FAILED,
            reason,
            httpStatus,
            apiStatus
        )
        logger.w("signup", "${LOG_ID_SIGNUP_FAILURE}: Sign-up failed: $reason HTTP=$httpStatus status=$apiStatus")
        return Pair(false, message)
    }

    companion object {
        private const val LOG_ID_SIGNUP_FAILURE = "MUDEXP_00363"
    }
}
