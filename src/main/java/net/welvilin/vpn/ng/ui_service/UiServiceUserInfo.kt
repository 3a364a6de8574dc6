/*
 * Refreshes the signed-in account from a user-info endpoint and saves the reply to disk.
 * fetchUserInfoResult reads the saved sign-in, posts a form with its token, decodes the JSON reply
 * and checks that it belongs to the same user. It then saves the reply through
 * AccountSession.guard.commit, tied to the account generation captured at the start. fetchUserInfo
 * reduces that result to a success flag and a message.
 */
package net.welvilin.vpn.ng.ui_service

import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.network.AccountSession
import net.welvilin.vpn.ng.network.awaitText
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.singleton.SingletonAppConfig
import net.welvilin.vpn.ng.singleton.SingletonLogger

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Each connect, read and write phase may take up to 10 seconds, and callTimeout caps the whole
 * call at 25 seconds.
 */
class UiServiceUserInfo(
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()
) {
    private val appConfig = SingletonAppConfig.getInstance()
    private val logger = SingletonLogger.getInstance()

    suspend fun fetchUserInfo(): Pair<Boolean, String> {
        val result = fetchUserInfoResult()
        return result.success to result.message
    }

    /**
     * The generation defaults to the one current at call time; a caller can pass an earlier one so
     * that an account switch in between cancels the refresh.
     */
    internal suspend fun fetchUserInfoResult(
        generation: Long = AccountSession.guard.current()
    ): UserInfoRefreshResult = withContext(Dispatchers.IO) {
        // Checked before any file or network work, so a stale refresh stops at once.
        if (AccountSession.guard.current() != generation) {
            throw CancellationException("Account changed")
        }
        // Only a saved sign-in whose status is 200 counts; without one the refresh fails with no
        // request sent.
        val user = SerializableSignIn.loadFromFile()?.takeIf { it.status == 200 }?.user
            ?: return@withContext UserInfoRefreshResult(false, "No sign in data available")
        try {
            val request = Request.Builder()
                .url(appConfig.u("https://api-host.example/api/user/info"))
                .addHeader("Accept-Language", Locale.getDefault().language)
                .addHeader("Authorization", user.jwt)
                .post(
                    FormBody.Builder()
                        .add("device", "android")
                        .add("version", "5.1.15")
                        .build()
                )
                .build()

            val response = client.newCall(request).awaitText(1048576L)
            // A non-2xx reply fails with its code, for example "HTTP 503".
            if (!response.isSuccessful) {
                return@withContext UserInfoRefreshResult(
                    false,
                    "Account refresh failed (HTTP ${response.code})"
                )
            }

            // ignoreUnknownKeys lets extra server fields through; malformed JSON throws and ends
            // in the generic catch.
            val json = Json { ignoreUnknownKeys = true }
            val userInfo = json.decodeFromString<SerializableUserInfo>(response.text)
            // A guest account answered with 410 means the guest session has ended
            val visibleExpiredGuest = user.guest && userInfo.status == 410
            // A non-200 status fails, except for the expired-guest case, which goes on to the
            // commit but saves nothing.
            if (userInfo.status != 200 && !visibleExpiredGuest) {
                return@withContext UserInfoRefreshResult(
                    false,
                    userInfo.error ?: "Account refresh failed"
                )
            }
            if (!visibleExpiredGuest) {
                val remoteUser = userInfo.user
                // The reply must carry the same uid and username as the local user, so data for
                // another account is never saved.
                if (remoteUser == null || remoteUser.uid != user.uid || remoteUser.username != user.username) {
                    return@withContext UserInfoRefreshResult(
                        false,
                        "Account response does not match the current user"
                    )
                }
            }

            // A false result from commit is treated as an account change. The block rereads the
            // sign-in file and aborts if the user is gone or its uid, username, token or guest
            // flag differs from those used for the request.
            if (!AccountSession.guard.commit(generation, coroutineContext[Job]) {
                    val currentUser = SerializableSignIn.loadFromFile()?.user
                    if (currentUser == null ||
                        currentUser.uid != user.uid ||
                        currentUser.username != user.username ||
                        currentUser.jwt != user.jwt ||
                        currentUser.guest != user.guest
                    ) {
                        throw CancellationException("Account changed")
                    }
                    if (!visibleExpiredGuest) {
                        val remoteUser = userInfo.user
                            ?: throw IOException("Missing account data")
                        // The saved copy stays a guest account if either the local or the remote
                        // record says guest.
                        if (!userInfo
                                .copy(
                                    user = remoteUser.copy(
                                        guest = user.guest || remoteUser.guest
                                    )
                                )
                                .saveToFile()
                        ) {
                            throw IOException("Could not save account data")
                        }
                    }
                }
            ) {
                throw CancellationException("Account changed")
            }

            // An ended guest session returns a failure that carries uid, username and generation
            // for the caller to act on.
            if (visibleExpiredGuest) {
                UserInfoRefreshResult(
                    false,
                    userInfo.error ?: "Guest session ended",
                    GuestSessionEnd(user.uid, user.username, generation)
                )
            } else {
                UserInfoRefreshResult(true, userInfo.info ?: "Account refreshed")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            logger.e("user_info", "MUDEXP_00344: Account refresh failed", error)
            UserInfoRefreshResult(false, error.message ?: "Account refresh failed")
        }
    }
}
