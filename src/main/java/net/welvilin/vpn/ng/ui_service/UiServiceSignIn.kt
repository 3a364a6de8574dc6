/*
 * Signs a user in to the service interactively, automatically from a saved session, or as a guest,
 * and saves the resulting session, account info and guest credential. Each public entry point
 * moves to the IO dispatcher, takes an account generation from AccountSession.guard, and routes
 * local writes through a guarded commit. A request overtaken by a newer generation therefore
 * throws CancellationException instead of writing. All sign-in paths meet in request, which posts
 * the form, validates the JSON reply and finishes one diagnostic journey attempt before returning
 * or throwing. Guest flows also provision a credential through GuestAccountApi and replace it once
 * when the service reports the guest session ended.
 */
package net.welvilin.vpn.ng.ui_service

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyAttempt
import net.welvilin.vpn.ng.diagnostics.JourneyOutcome
import net.welvilin.vpn.ng.diagnostics.JourneyReason
import net.welvilin.vpn.ng.diagnostics.JourneyStage
import net.welvilin.vpn.ng.diagnostics.journeyNetworkReason
import net.welvilin.vpn.ng.network.AccountSession
import net.welvilin.vpn.ng.network.AndroidGuestCredentialStore
import net.welvilin.vpn.ng.network.ConfigurationSync
import net.welvilin.vpn.ng.network.GuestAccountApi
import net.welvilin.vpn.ng.network.GuestCredential
import net.welvilin.vpn.ng.network.GuestCredentialStore
import net.welvilin.vpn.ng.network.GuestRequestFailure
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.network.newGuestKey
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.serializable.toUserInfo
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonApplicationContext
import net.welvilin.vpn.ng.singleton.SingletonLogger
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Every collaborator has a default bound to application singletons, so the class can be built with
 * no arguments. The 25-second call timeout bounds a whole call, on top of the 10-second connect,
 * read and write limits.
 */
class UiServiceSignIn(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build(),
    private val onLogAccount: (String) -> Unit = { MainApplication.getInstance().logReports.setUsername(it) },
    private val resumeConfiguration: () -> Unit = { ConfigurationSync.resume(SingletonApplicationContext.getContext()) },
    guestCredentials: () -> GuestCredentialStore = {
        AndroidGuestCredentialStore(SingletonApplicationContext.getContext())
    },
) {
    // The guest credential store is created on first use.
    private val guestStore by lazy(guestCredentials)
    private val appConfig = SingletonAppConfig.getInstance()
    private val logger = SingletonLogger.getInstance()
    // Shares this class's client, including its timeouts, and receives appConfig::u as a function
    // reference.
    private val guestApi by lazy {
        GuestAccountApi(client, appConfig::u)
    }

    // Internal outcome of request. The endedGuest and captchaRequired flags are set only through
    // requestFail for service-level rejections, so a successful result always leaves them false.
    private data class SignInResult(
        val success: Boolean,
        val message: String,
        val endedGuest: Boolean = false,
        val captchaRequired: Boolean = false,
    ) {
        /**
         * Drops both flags, so public callers see only success and the message.
         */
        fun asPair(): Pair<Boolean, String> = success to message
    }

    // Starts a new generation for callers outside this class; the internal overload lets a caller
    // supply a generation it already holds.
    suspend fun signInAuto(): Pair<Boolean, String> = signInAuto(AccountSession.guard.begin())

    internal suspend fun signInAuto(generation: Long): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // A saved session counts only if its status is 200 and it has a user. Otherwise an
        // AUTO_SIGN_IN attempt is recorded as cancelled with NO_SAVED_SESSION, and the call
        // returns false without any network call.
        val signIn = SerializableSignIn.loadFromFile()
            ?.takeIf { it.status == 200 }
            ?.user
        if (signIn == null) {
            MainApplication.getInstance().onboardingDiagnostics
                .begin(JourneyStage.AUTO_SIGN_IN)
                .finish(JourneyOutcome.CANCELLED, JourneyReason.NO_SAVED_SESSION)
            return@withContext false to "No sign in data available"
        }
        // The saved token is sent as the password. For a guest, expectedGuestUid is passed, but
        // request adds guest_uid only for non-automatic calls. Here it only selects the guest
        // failure message, the no-redirect client and the stricter reply check.
        request(
            signIn.username,
            signIn.tokenV3,
            automatic = true,
            rememberMe = null,
            generation,
            expectedGuestUid = if (signIn.guest) signIn.uid else null,
        ).asPair()
    }

    suspend fun signIn(
        usernameOriginal: String,
        password: String,
        rememberMe: Boolean,
        firewallBypassModeEnabled: Boolean,
    ): Pair<Boolean, String> {
        // Capture the account generation before switching to the IO dispatcher.
        val generation = AccountSession.guard.begin()
        return withContext(Dispatchers.IO) {
            // The bypass flag is written to the shared config before the request and stays set
            // even if sign-in fails.
            appConfig.setFirewallBypassModeEnabled(firewallBypassModeEnabled)
            // Only the username is trimmed; the password is sent as typed. rememberMe reaches
            // setLoginData only after a successful commit.
            request(
            usernameOriginal.trim(),
            password,
            automatic = false,
            rememberMe = rememberMe,
            generation,
            expectedGuestUid = null,
        ).asPair()
        }
    }

    suspend fun signInGuest(firewallBypassModeEnabled: Boolean): Pair<Boolean, String> =
        signInGuestResult(firewallBypassModeEnabled).asPair()

    // Guest start runs in up to three steps: load or create a local credential, provision it with
    // the service if needed, then sign in with it. It retries with a new credential at most once.
    internal suspend fun signInGuestResult(firewallBypassModeEnabled: Boolean): GuestStartResult {
        val generation = AccountSession.guard.begin()
        return withContext(Dispatchers.IO) {
            val application = MainApplication.getInstance()
            val diagnostics = application.onboardingDiagnostics
            var attempt: JourneyAttempt? = null
            // Decides whether an exception is reported as LOCAL_STORAGE_FAILURE. It starts true
            // because the first step is a local load.
            var localStorageStage = true
            // Tracks the credential currently in use so the captcha result can report its
            // username.
            var pendingGuest: GuestCredential? = null
            try {
                appConfig.setFirewallBypassModeEnabled(firewallBypassModeEnabled)
                // Registers the current key with the service and stores the returned identity.
                suspend fun provisionCurrentGuest(current: GuestCredential): GuestCredential {
                    // Stored in the outer attempt so the catch blocks can finish this SIGN_UP
                    // attempt if provisioning throws.
                    attempt = diagnostics.begin(JourneyStage.SIGN_UP)
                    // Cleared only around the network create, so a failure there is classified by
                    // its HTTP and service statuses.
                    localStorageStage = false
                    val identity = guestApi.create(current.key)
                    localStorageStage = true
                    val provisioned = current.copy(
                        uid = identity.uid,
                        username = identity.username,
                    )
                    // If the generation moved on, this throws CancellationException, and the outer
                    // catch finishes the SIGN_UP attempt as cancelled.
                    guardCommit(generation) { guestStore.save(provisioned) }
                    attempt?.finish(JourneyOutcome.SUCCESS, httpStatus = 200, serviceStatus = 200)
                    // Reset so a later failure does not finish this attempt a second time; request
                    // records its own attempt.
                    attempt = null
                    return provisioned
                }
                // Keep account mutation and reads inside the committed generation. A
                // stale request may finish networking, but cannot create or read account
                // identity after the UI generation has advanced.
                guardCommit(generation) {
                    // A stored credential is reused. If none is stored while the saved session is
                    // a guest, this throws IOException and is reported as a local storage failure.
                    pendingGuest = guestStore.load() ?: run {
                        // Do not mint a new key while a guest session is still saved.
                        val cachedSession = SerializableSignIn.loadFromFile()
                        if (cachedSession?.user?.guest == true) {
                            throw IOException("Guest credential unavailable")
                        }
                        // A new key is saved before provisioning, so a retry after a network
                        // failure reuses the same key.
                        GuestCredential(newGuestKey()).also(guestStore::save)
                    }
                }
                val guest = pendingGuest!!
                // Create the account only when the local credential is not provisioned yet.
                var active = if (guest.provisioned) guest else provisionCurrentGuest(guest)
                pendingGuest = active
                // request turns its own errors into a failed result and rethrows only
                // cancellation, so no local storage stage is active from here.
                localStorageStage = false
                var signIn = request(
                    active.username,
                    active.key,
                    automatic = false,
                    rememberMe = true,
                    generation,
                    expectedGuestUid = active.uid,
                )
                // Only a credential that was already provisioned gets replaced. For example, a
                // stored credential whose interactive sign-in gets service status 410 receives a
                // new key, a new account and one more sign-in. A just-created credential is never
                // replaced, so the call cannot loop.
                if (guest.provisioned && signIn.endedGuest) {
                    localStorageStage = true
                    // The guest session ended: store a fresh key before creating a new account.
                    val replacement = GuestCredential(newGuestKey())
                    pendingGuest = replacement
                    // Overwrites the ended credential before the new key is sent to the service.
                    guardCommit(generation) { guestStore.save(replacement) }
                    active = provisionCurrentGuest(replacement)
                    pendingGuest = active
                    localStorageStage = false
                    signIn = request(
                        active.username,
                        active.key,
                        automatic = false,
                        rememberMe = true,
                        generation,
                        expectedGuestUid = active.uid,
                    )
                }
                // The captcha result carries the username of the credential last used, so the
                // caller can identify the account.
                if (signIn.success) {
                    GuestStartResult(true, signIn.message)
                } else if (signIn.captchaRequired) {
                    GuestStartResult(
                        false,
                        application.getString(R.string.guest_captcha_required),
                        pendingGuest!!.username,
                    )
                } else {
                    GuestStartResult(
                        false,
                        application.getString(R.string.guest_signin_failed),
                    )
                }
            } catch (cancellation: CancellationException) {
                // attempt is non-null only when provisioning was interrupted; request finishes its
                // own attempts.
                attempt?.finish(JourneyOutcome.CANCELLED, JourneyReason.USER_CANCELLED)
                throw cancellation
            } catch (error: Exception) {
                val failure = error as? GuestRequestFailure
                // Order matters because local-stage failures win over everything else. A
                // GuestRequestFailure with service status 200 means the service accepted the
                // request but the reply was unusable. Any other service status means the sign-up
                // was rejected. An HTTP status alone means an HTTP error. Anything else is
                // classified from the exception and the current network.
                val reason = when {
                    localStorageStage -> JourneyReason.LOCAL_STORAGE_FAILURE
                    failure?.serviceStatus == 200 -> JourneyReason.INVALID_RESPONSE
                    failure?.serviceStatus != null -> JourneyReason.SIGNUP_REJECTED
                    failure?.httpStatus != null -> JourneyReason.HTTP_ERROR
                    else -> journeyNetworkReason(error, diagnostics.currentNetwork())
                }
                // No attempt is finished when the failure happened before provisioning began, for
                // example while loading the credential; only the log entry remains.
                attempt?.finish(
                    JourneyOutcome.FAILED,
                    reason,
                    httpStatus = failure?.httpStatus,
                    serviceStatus = failure?.serviceStatus,
                )
                logger.w("signin", "Guest start failed: $reason")
                GuestStartResult(
                    false,
                    application.getString(R.string.guest_start_failed),
                )
            }
        }
    }

    // Passes the coroutine's Job to the guard and turns a refused commit into
    // CancellationException. That way, every caller's cancellation branch also handles a replaced
    // account.
    private suspend fun guardCommit(
        generation: Long,
        write: () -> Unit,
    ) {
        if (!AccountSession.guard.commit(generation, coroutineContext[Job], write)) {
            throw CancellationException("Account changed")
        }
    }

    // Requires a saved session with status 200 that belongs to a guest, plus a stored credential
    // with the same uid and username. Every other case throws the same IOException. The method
    // does not suspend, so it can run inside a guarded commit.
    private fun activeGuestCredential(): GuestCredential {
        val cached = SerializableSignIn.loadFromFile()?.takeIf { it.status == 200 }?.user
        if (cached != null) {
            val credential = guestStore.load() ?: throw IOException("Guest credential unavailable")
            if (!cached.guest || credential.uid != cached.uid || credential.username != cached.username) {
                throw IOException("Guest credential unavailable")
            }
            return credential
        }
        throw IOException("Guest credential unavailable")
    }

    suspend fun guestConversionLink(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Reads the current generation without starting a new one, so this call is tied to the
        // account already signed in.
        val generation = AccountSession.guard.current()
        try {
            var credential: GuestCredential? = null
            guardCommit(generation) { credential = activeGuestCredential() }
            val link = guestApi.conversionLink(credential!!.key)
            // This empty commit checks the generation again after the network call. A link fetched
            // for an account that has since been replaced is never returned.
            guardCommit(generation) { }
            true to link
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            // Any non-cancellation failure, including a missing credential, becomes a single
            // localized message.
            false to MainApplication.getInstance().getString(R.string.guest_conversion_failed)
        }
    }

    suspend fun deleteGuestAccount(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        // Like the conversion link, deletion joins the current generation rather than starting
        // one.
        val generation = AccountSession.guard.current()
        try {
            var credential: GuestCredential? = null
            guardCommit(generation) { credential = activeGuestCredential() }
            // The server delete runs outside the guard; only the local reads and writes are
            // guarded.
            guestApi.delete(credential!!.key)
            // Clearing the local credential is best effort once the server account is deleted.
            guardCommit(generation) {
                try {
                    guestStore.clear()
                } catch (_: Exception) {
                    logger.w("signin", "Could not clear deleted guest credential")
                }
            }
            // Success carries an empty message.
            true to ""
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            false to MainApplication.getInstance().getString(R.string.guest_delete_failed)
        }
    }

    // Clears local guest state only when the stored credential matches both uid and username.
    // Because every Exception is caught, a refused commit also returns false rather than
    // propagating.
    internal suspend fun clearEndedGuestCredential(
        uid: Int,
        username: String,
        generation: Long,
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            guardCommit(generation) {
                if (guestStore.clearIfMatches(uid, username)) {
                    // Both files must be deleted. If the first deletion fails, the second is not
                    // attempted, and login data stays unchanged because error throws first.
                    if (!SerializableSignIn.deleteFile() || !SerializableUserInfo.deleteFile()) {
                        error("Could not clear guest session")
                    }
                    appConfig.setLoginData(false)
                }
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    // Starts a new generation, so any in-flight sign-in can no longer commit. The guest credential
    // is always cleared, but the session files are removed only when the saved user is a guest, so
    // a regular account stays signed in.
    suspend fun forgetGuest(): Boolean = withContext(Dispatchers.IO) {
        val generation = AccountSession.guard.begin()
        try {
            guardCommit(generation) {
                guestStore.clear()
                val user = SerializableSignIn.loadFromFile()?.user
                if (user != null && user.guest) {
                    if (!SerializableSignIn.deleteFile() || !SerializableUserInfo.deleteFile()) {
                        throw IOException("Could not clear guest session")
                    }
                    appConfig.setLoginData(false)
                }
            }
            true
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (_: Exception) {
            false
        }
    }

    // Performs one sign-in round trip and finishes exactly one journey attempt on every path. It
    // returns a failed SignInResult for all errors except cancellation, which it rethrows.
    private suspend fun request(
        username: String,
        password: String,
        automatic: Boolean,
        rememberMe: Boolean?,
        generation: Long,
        expectedGuestUid: Int? = null,
    ): SignInResult {
        val application = MainApplication.getInstance()
        val diagnostics = application.onboardingDiagnostics
        val failMessage = application.getString(
            if (expectedGuestUid == null) R.string.login_fail else R.string.guest_signin_failed,
        )
        val attempt = diagnostics.begin(
            if (automatic) JourneyStage.AUTO_SIGN_IN else JourneyStage.SIGN_IN,
        )
        // Filled in as each status becomes known, so cancelled or failed attempts report whatever
        // was reached.
        var httpStatus: Int? = null
        var serviceStatus: Int? = null
        var localStorageFailure = false
        try {
            val body = FormBody.Builder()
                .add("username", username)
                .add("password", password)
                .add("device", "android")
                .add("version", "5.1.16")
            // autologin marks a token-based automatic sign-in. guest_uid is sent only for
            // interactive guest sign-ins.
            if (automatic) {
                body.add("autologin", "ON")
            } else if (expectedGuestUid != null) {
                body.add("guest_uid", expectedGuestUid.toString())
            }
            val request = Request.Builder()
                .url(appConfig.u("https://vpn-service.example/api/signin_ng_v4"))
                .addHeader("Accept-Language", Locale.getDefault().toLanguageTag())
                .post(body.build())
                .build()
            // Do not follow an unsolicited redirect while a guest-only user identity is
            // submitted.
            val responseClient = if (expectedGuestUid == null) {
                client
            } else {
                // A derived builder keeps the original client's settings and changes only redirect
                // handling.
                client.newBuilder()
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .build()
            }
            val response = responseClient.newCall(request).awaitText(1024 * 1024)
            httpStatus = response.code
            // A non-2xx reply fails with HTTP_ERROR and no service status.
            if (!response.isSuccessful) {
                return requestFail(attempt, httpStatus, serviceStatus, JourneyReason.HTTP_ERROR, failMessage)
            }
            // Unknown fields are ignored. A malformed body throws SerializationException, a
            // subclass of IllegalArgumentException, and is reported as INVALID_RESPONSE below
            // because httpStatus is already set.
            val format = Json { ignoreUnknownKeys = true }
            val origin = format.decodeFromString<SerializableSignIn>(response.text)
            serviceStatus = origin.status
            // Status 0 is treated as an unusable reply and any other non-200 value as a rejection.
            // The service's own error text is preferred over the local message. For example, 401
            // with the captcha URL sets captchaRequired.
            if (origin.status != 200) {
                // A 410 status ends the guest session only for an interactive guest sign-in.
                val reason = if (origin.status == 0) {
                    JourneyReason.INVALID_RESPONSE
                } else {
                    JourneyReason.SIGNIN_REJECTED
                }
                return requestFail(
                    attempt,
                    httpStatus,
                    serviceStatus,
                    reason,
                    origin.error ?: failMessage,
                    endedGuest = !automatic && expectedGuestUid != null && origin.status == 410,
                    captchaRequired = origin.status == 401 &&
                        origin.url == "https://vpn-service.example/signin_captcha",
                )
            }
            val signIn = origin.user ?: return requestFail(
                attempt,
                httpStatus,
                serviceStatus,
                JourneyReason.INVALID_RESPONSE,
                failMessage,
            )
            // A guest reply must be a guest account with the same uid and username that were
            // submitted. For example, expecting uid 42 and receiving 43 fails with
            // INVALID_RESPONSE, and nothing is saved.
            if (
                signIn.uid <= 0 ||
                signIn.username.isBlank() ||
                signIn.tokenV3.isBlank() ||
                (expectedGuestUid != null &&
                    (!signIn.guest ||
                        signIn.uid != expectedGuestUid ||
                        signIn.username != username))
            ) {
                return requestFail(
                    attempt,
                    httpStatus,
                    serviceStatus,
                    JourneyReason.INVALID_RESPONSE,
                    failMessage,
                )
            }
            // Persist the session and account data only while this request's generation is current.
            try {
                // Writes run in order: sign-in file, account info, login preference, guest
                // cleanup, account name for log reports. If a save fails, the earlier writes stay.
                // A refused commit throws CancellationException.
                if (!AccountSession.guard.commit(generation, coroutineContext[Job]) {
                        if (!origin.saveToFile()) {
                            throw IOException("Could not save sign-in data")
                        }
                        if (!SerializableUserInfo(
                                200,
                                signIn.toUserInfo(),
                            ).saveToFile()
                        ) {
                            throw IOException("Could not save account data")
                        }
                        // Automatic sign-in passes null, so the stored login preference is left
                        // unchanged.
                        rememberMe?.let(appConfig::setLoginData)
                        // A regular account replaces the guest credential stored for the same uid.
                        if (!signIn.guest) {
                            try {
                                // Only a stored guest credential with the same uid is removed;
                                // failing to remove it is logged and does not fail the sign-in.
                                guestStore.load()?.takeIf { it.uid == signIn.uid }
                                    ?.let { guestStore.clear() }
                            } catch (_: Exception) {
                                logger.w("signin", "Could not clear obsolete guest credential")
                            }
                        }
                        onLogAccount(signIn.username)
                    }
                ) {
                    throw CancellationException("Sign-in request was replaced")
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // Marks the error so the outer handler reports LOCAL_STORAGE_FAILURE whatever
                // exception occurred during the save.
                localStorageFailure = true
                throw IOException("Sign-in storage failed", null)
            }
            // Configuration resumes only after the session has been committed.
            resumeConfiguration()
            attempt.finish(JourneyOutcome.SUCCESS, httpStatus = httpStatus, serviceStatus = serviceStatus)
            return SignInResult(true, origin.info ?: application.getString(R.string.sign_in_completed_status))
        } catch (cancellation: CancellationException) {
            attempt.finish(
                JourneyOutcome.CANCELLED,
                JourneyReason.USER_CANCELLED,
                httpStatus,
                serviceStatus,
            )
            throw cancellation
        } catch (error: Exception) {
            // The local storage mark comes first. A parse error after an HTTP reply is
            // INVALID_RESPONSE. Anything else, such as a timeout, is classified from the exception
            // and the current network.
            val reason = when {
                localStorageFailure -> JourneyReason.LOCAL_STORAGE_FAILURE
                httpStatus != null && error is IllegalArgumentException -> JourneyReason.INVALID_RESPONSE
                else -> journeyNetworkReason(error, diagnostics.currentNetwork())
            }
            return requestFail(attempt, httpStatus, serviceStatus, reason, failMessage)
        }
    }

    // Single failure exit: finishes the attempt as FAILED with the known statuses, logs the
    // reason, and builds the result carrying any guest flags.
    private fun requestFail(
        attempt: JourneyAttempt,
        httpStatus: Int?,
        serviceStatus: Int?,
        reason: JourneyReason,
        message: String,
        endedGuest: Boolean = false,
        captchaRequired: Boolean = false,
    ): SignInResult {
        attempt.finish(
            JourneyOutcome.FAILED,
            reason,
            httpStatus = httpStatus,
            serviceStatus = serviceStatus,
        )
        logger.w(
            "signin",
            "MUDEXP_00362: Sign-in failed: $reason HTTP=$httpStatus status=$serviceStatus",
        )
        return SignInResult(
            false,
            message,
            endedGuest = endedGuest,
            captchaRequired = captchaRequired,
        )
    }

    // Returns the saved file whatever its status, unlike signInAuto, which requires status 200;
    // null when nothing is saved, as on a first run.
    suspend fun getLatestSignInData(): SerializableSignIn? = withContext(Dispatchers.IO) {
        SerializableSignIn.loadFromFile()
    }
}
