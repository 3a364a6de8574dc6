/*
 * Refreshes the signed-in account from the server as an extension of UiServiceUserInfo, using its
 * client, config and logger. It checks the session generation, loads the stored sign-in, posts to
 * the user info endpoint with the stored jwt, then checks the reply against the stored user. The
 * reply is saved only inside the block passed to AccountSession.guard.commit, which re-reads the
 * stored account; any sign that the account changed becomes a CancellationException. Other
 * failures return a false result with a message, and an ended guest session returns a
 * GuestSessionEnd payload.
 */
package net.welvilin.vpn.ng.ui_service

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.Job

import net.welvilin.vpn.ng.network.awaitText

private const val LOG_ID_REFRESH_FAILURE = "MUDEXP_00344"

internal suspend fun UiServiceUserInfo.fetchUserInfoResultBody(generation: Long): UserInfoRefreshResult {
    // A stale generation throws instead of returning, before any file or network work.
    if (net.welvilin.vpn.ng.network.AccountSession.guard.current() != generation) {
        throw CancellationException("Account changed")
    }
    val app = net.welvilin.vpn.ng.MainApplication.getInstance()
    val unavailableMessage = app.getString(net.welvilin.vpn.ng.R.string.account_info_unavailable)
    // Only a stored sign-in with status 200 and a user counts; otherwise the unavailable message
    // is returned without a network call.
    val signIn = net.welvilin.vpn.ng.serializable.SerializableSignIn.loadFromFile()
        ?.takeIf { it.status == 200 }
    val user = signIn?.user
        ?: return UserInfoRefreshResult(false, unavailableMessage)

    val response = try {
        val body = okhttp3.FormBody.Builder()
            .add("device", "android")
            .add("version", "5.1.16")
            .build()
        val request = okhttp3.Request.Builder()
            .url(appConfig.u("https://vpn-service.example/api/user/info"))
            .addHeader("Accept-Language", java.util.Locale.getDefault().toLanguageTag())
            .addHeader("Authorization", user.jwt)
            .post(body)
            .build()
        client.newCall(request).awaitText(1_048_576L)
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        logger.e("user_info", "${LOG_ID_REFRESH_FAILURE}: Account refresh failed", error)
        return UserInfoRefreshResult(false, unavailableMessage)
    }
    try {
        if (!response.isSuccessful) {
            logger.w("user_info", "Account refresh failed (HTTP ${response.code})")
            return UserInfoRefreshResult(false, unavailableMessage)
        }

        val userInfo = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
            .decodeFromString(
                net.welvilin.vpn.ng.serializable.SerializableUserInfo.serializer(),
                response.text
            )

        // A guest account whose session has ended is answered with status 410.
        val guestSessionExpired = user.guest && userInfo.status == 410
        // For example, a guest answered with 410 continues to the guest path, while a regular
        // account answered with 410 returns the server error text.
        if (userInfo.status != 200 && !guestSessionExpired) {
            return UserInfoRefreshResult(
                false,
                userInfo.error ?: unavailableMessage
            )
        }
        // A normal reply must describe the same uid and username that were sent; an expired guest
        // reply may carry no user at all.
        if (!guestSessionExpired && userInfo.user.let {
                it == null ||
                    it.uid != user.uid ||
                    it.username != user.username
            }
        ) {
            return UserInfoRefreshResult(false, unavailableMessage)
        }

        // The current Job is passed along with the generation; a false return from commit is
        // treated as an account change.
        if (!net.welvilin.vpn.ng.network.AccountSession.guard.commit(generation, coroutineContext[Job]) {
            // The stored account must still be the one the request was made for.
            net.welvilin.vpn.ng.serializable.SerializableSignIn.loadFromFile()
                ?.takeIf {
                    // All four fields must match, including jwt, so signing in again to the same
                    // account between request and commit also counts as a change.
                    it.user?.let { currentUser ->
                        currentUser.uid == user.uid &&
                            currentUser.username == user.username &&
                            currentUser.jwt == user.jwt &&
                            currentUser.guest == user.guest
                    } == true
                }
                ?: throw CancellationException("Account changed")
            if (!guestSessionExpired) {
                val responseUser = userInfo.user ?: throw IOException("Missing account data")
                // The guest flag is ORed, so a stored guest stays a guest even if the reply says
                // otherwise.
                val refreshedUser = responseUser.copy(guest = user.guest || responseUser.guest)
                if (!userInfo.copy(user = refreshedUser).saveToFile()) {
                    throw IOException("Could not save account data")
                }
            }
        }) {
            throw CancellationException("Account changed")
        }
        // For an ended guest session nothing is saved, and the result carries uid, username and
        // generation in GuestSessionEnd.
        return if (guestSessionExpired) {
            UserInfoRefreshResult(
                false,
                userInfo.error ?: app.getString(net.welvilin.vpn.ng.R.string.guest_session_ended),
                GuestSessionEnd(user.uid, user.username, generation)
            )
        } else {
            UserInfoRefreshResult(
                true,
                userInfo.info ?: app.getString(net.welvilin.vpn.ng.R.string.refresh_user_info_success)
            )
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        // Parse errors and IOExceptions from the save are logged and reported as the unavailable
        // message.
        logger.e("user_info", "${LOG_ID_REFRESH_FAILURE}: Account refresh failed", error)
        return UserInfoRefreshResult(false, unavailableMessage)
    }
}
