/*
 * Fetches the signed-in user's account info from a remote endpoint and stores it locally. Stored
 * sign-in data must be present, have status 200 and carry a user. Its token then authorizes a form
 * POST, and the JSON reply is saved only when the reply's own status is 200. Each outcome comes
 * back as a success flag plus a message, and failures are logged first. All exceptions are caught
 * and turned into a false result.
 */
package net.welvilin.vpn.ng.ui_service

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.serializable.SerializableUserInfo
import net.welvilin.vpn.ng.singleton.WelvilinSingletonAppConfig
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

class UserInfoService {

    private var appConfig: WelvilinSingletonAppConfig = WelvilinSingletonAppConfig.getInstance()
    private val logger: WelvilinSingletonLogger = WelvilinSingletonLogger.getInstance()

    /**
     * Runs on the IO dispatcher, so callers may suspend on it from any coroutine; the second value
     * is a display message on success and an error text on failure.
     */
    suspend fun fetchUserInfo(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        return@withContext try {
            val signInPayload = SerializableSignIn.loadFromFile()
                ?: return@withContext Pair(false, "No sign in data available.")

            // A sign-in status other than 200 yields the same message as a missing sign-in file.
            if (signInPayload.status == 200) {
                val user = signInPayload.user ?: return@withContext Pair(
                    false,
                    "No user data available."
                )

                val requestBody: RequestBody = FormBody.Builder()
                    .add("device", "android")
                    .add("version", "5.0.8")
                    .build()

                // The stored token goes into Authorization unchanged, and Accept-Language carries
                // only the device language code, such as "en".
                val request = Request.Builder()
                    .url(appConfig.u("https://vpn-service.example/api/user/info"))
                    .addHeader("Accept-Language", Locale.getDefault().language)
                    .addHeader("Authorization", user.jwt)
                    .post(requestBody)
                    .build()

                // A new client is built on every call; a timeout in connect, read or write raises
                // an IOException that the outer catch handles.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build()

                val response = client.newCall(request).execute()
                // The body is read into a string once, before the status check, because an OkHttp
                // body can be consumed only once.
                val responseBody = response.body?.string()
                if (!response.isSuccessful) {
                    val errorMessage = "Unexpected code $response"
                    logger.e(
                        "user_info",
                        "MUDEXP_00297: UserInfo failed: $errorMessage",
                        IOException("HTTP error code: ${response.code}")
                    )
                    return@withContext Pair(false, errorMessage)
                }

                try {
                    // Unknown server fields are ignored; an absent body is decoded as "{}", so the
                    // outcome then depends on the defaults of SerializableUserInfo.
                    val json = Json { ignoreUnknownKeys = true }
                    val userInfoResponse = json.decodeFromString(
                        SerializableUserInfo.serializer(),
                        responseBody ?: "{}"
                    )

                    // An HTTP success can still carry a failure status in the body, and only
                    // status 200 is persisted.
                    if (userInfoResponse.status == 200) {
                        userInfoResponse.saveToFile()
                        Pair(
                            true,
                            userInfoResponse.info ?: "Fetching the userinfo successful"
                        )
                    } else {
                        val errorMessage = userInfoResponse.error ?: "Unknown error"
                        logger.e(
                            "user_info",
                            "MUDEXP_00298: UserInfo failed: $errorMessage",
                            Exception(errorMessage)
                        )
                        Pair(false, errorMessage)
                    }
                } catch (e: SerializationException) {
                    logger.e(
                        "user_info",
                        "MUDEXP_00299: JSON parsing error: ${e.message}",
                        e
                    )
                    Pair(false, e.message ?: "JSON parsing error")
                }
            } else {
                Pair(false, "No sign in data available.")
            }
        } catch (e: Exception) {
            // Network failures, timeouts and errors from loading or saving files all end here.
            logger.e("user_info", "MUDEXP_00300: UserInfo failed", e)
            Pair(false, e.message ?: "UserInfo failed")
        }
    }
}
