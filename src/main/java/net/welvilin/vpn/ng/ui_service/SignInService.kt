/*
 * Signs a user in by posting a form to a remote sign-in endpoint over OkHttp. The credentials come
 * either from what the user typed (signIn) or from the token in a previously saved
 * SerializableSignIn record (signInAuto). Both paths run on the IO dispatcher and decode the JSON
 * reply as SerializableSignIn. When the reply's status is 200 they save it to file, so later
 * signInAuto or getLatestSignInData calls read that new record. Every outcome, including network
 * and parse failures, comes back as a Pair of success flag and message rather than as a thrown
 * exception.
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
import net.welvilin.vpn.ng.singleton.WelvilinSingletonAppConfig
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

class SignInService {

    /**
     * Shared config instance: signIn writes firewallBypassModeEnabled and login data into it, and
     * both sign-in paths build their request URL through its u call.
     */
    private var appConfig: WelvilinSingletonAppConfig = WelvilinSingletonAppConfig.getInstance()
    private val logger: WelvilinSingletonLogger = WelvilinSingletonLogger.getInstance()

    /**
     * Attempts automatic sign-in using stored token credentials.
     * @return Pair<Boolean, String> - Success status and message (server info or "Login successful" on success, error message if failed)
     */
    suspend fun signInAuto(): Pair<Boolean, String> = withContext(Dispatchers.IO) {
        try {
            // Load saved sign-in data
            val savedSignIn = SerializableSignIn.loadFromFile()
            // A saved record counts only if its status is 200, the value it holds after a
            // successful sign-in. A null from loadFromFile, or any other status, returns false
            // before any network request is made.
            if (savedSignIn == null || savedSignIn.status != 200) {
                return@withContext Pair(false, "No sign in data available.")
            }

            // Use the stored token credentials
            val user = savedSignIn.user ?: return@withContext Pair(false, "No user data available.")

            // The stored tokenV3 goes in the password field and autologin is set to ON. This is
            // what sets this request apart from the one signIn sends.
            val requestBody = FormBody.Builder()
                .add("username", user.username)
                .add("password", user.tokenV3)
                .add("device", "android")
                .add("autologin", "ON")
                .add("version", "5.0.8")
                .build()

            val request = Request.Builder()
                .url(appConfig.u("https://service.example/api/signin_ng_v3"))
                .addHeader("Accept-Language", Locale.getDefault().language)
                .post(requestBody)
                .build()

            // A new client is built on every call, with 10-second connect, read and write limits.
            // A timeout throws and is handled by the outer catch.
            val client = OkHttpClient.Builder()
                .connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .build()

            val response: Response = client.newCall(request).execute()
            // The whole body is read here, before the status check. A missing body gives null,
            // which is later decoded as "{}".
            val responseBody = response.body?.string()

            // Only the HTTP status is checked here. A 2xx reply can still report failure through
            // its JSON status field, which is handled below. The message embeds the Response's
            // string form, which includes the code and URL.
            if (!response.isSuccessful) {
                val errorMessage = "Unexpected code $response"
                logger.e("signin", "MUDEXP_00028: SignIn failed: $errorMessage", IOException("HTTP error code: ${response.code}"))
                return@withContext Pair(false, errorMessage)
            }

            // ignoreUnknownKeys lets the reply carry fields that SerializableSignIn does not
            // declare without raising a SerializationException.
            val json = Json {
                ignoreUnknownKeys = true
            }

            try {
                // A null body becomes "{}". That decodes only if every required field of
                // SerializableSignIn has a default; otherwise it raises the SerializationException
                // caught below.
                val signInResponse = json.decodeFromString<SerializableSignIn>(responseBody ?: "{}")

                if (signInResponse.status == 200) {
                    // Overwrites the saved record with the fresh reply, so the next auto sign-in
                    // sends whatever tokenV3 this reply carries.
                    signInResponse.saveToFile()
                    return@withContext Pair(true, signInResponse.info ?: "Login successful")
                } else {
                    val errorMessage = signInResponse.error ?: "Unknown error"
                    logger.e("signin", "MUDEXP_00029: SignIn failed: $errorMessage", Exception(errorMessage))
                    return@withContext Pair(false, errorMessage)
                }
            } catch (e: SerializationException) {
                // Parse failures get their own log entry, and the exception text becomes the
                // message returned to the caller.
                logger.e("signin", "MUDEXP_00030: JSON parsing error: ${e.message}", e)
                return@withContext Pair(false, e.message ?: "JSON parsing error")
            }

        } catch (e: Exception) {
            // Catches failures from execute, reading the body, loadFromFile or saveToFile, and
            // returns false with the exception's message.
            logger.e("signin", "MUDEXP_00031: Auto sign-in failed", e)
            return@withContext Pair(false, e.message ?: "Auto sign-in failed")
        }
    }

    /**
     * Attempts normal sign-in with username/password.
     */
    suspend fun signIn(username: String, password: String, rememberMe: Boolean, firewallBypassModeEnabled: Boolean): Pair<Boolean, String> {
        return withContext(Dispatchers.IO) {
            try {
                // Stored before any network work and never rolled back, so the flag keeps the
                // passed value even when sign-in fails.
                appConfig.firewallBypassModeEnabled = firewallBypassModeEnabled

                // Unlike signInAuto, this sends the plain password and no autologin field.
                val requestBody = FormBody.Builder()
                    .add("username", username)
                    .add("password", password)
                    .add("device", "android")
                    .add("version", "5.0.8")
                    .build()

                val request = Request.Builder()
                    .url(appConfig.u("https://service.example/api/signin_ng_v3"))
                    .addHeader("Accept-Language", Locale.getDefault().language)
                    .post(requestBody)
                    .build()

                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build()

                val response: Response = client.newCall(request).execute()
                // On a non-2xx status the response is closed unread before returning, which
                // releases its connection.
                if (!response.isSuccessful) {
                    val errorMessage = "Unexpected code $response"
                    logger.e("signin", "MUDEXP_00032: SignIn failed: $errorMessage", IOException("HTTP error code: ${response.code}"))
                    response.close()
                    return@withContext Pair(false, errorMessage)
                }

                val responseBody = response.body?.string()
                response.body?.close()

                val json = Json {
                    ignoreUnknownKeys = true
                }

                try {
                    val signInResponse = json.decodeFromString<SerializableSignIn>(responseBody ?: "{}")

                    return@withContext if (signInResponse.status == 200) {
                        signInResponse.saveToFile()
                        // Runs only after saveToFile returns normally. If saving throws,
                        // rememberMe is not recorded and the outer catch returns false.
                        appConfig.setLoginData(rememberMe)
                        Pair(true, signInResponse.info ?: "Login successful")
                    } else {
                        val errorMessage = signInResponse.error ?: "Unknown error"
                        logger.e("signin", "MUDEXP_00033: SignIn failed: $errorMessage", Exception(errorMessage))
                        Pair(false, errorMessage)
                    }
                } catch (e: SerializationException) {
                    logger.e("signin", "MUDEXP_00034: JSON parsing error: ${e.message}", e)
                    return@withContext Pair(false, e.message ?: "JSON parsing error")
                }
            } catch (e: Exception) {
                logger.e("signin", "MUDEXP_00035: SignIn error: ${e.message}", e)
                return@withContext Pair(false, e.message ?: "Unknown error")
            }
        }
    }

    /**
     * Loads and syncs latest sign-in data from storage
     */
    suspend fun getLatestSignInData(): SerializableSignIn? {
        return withContext(Dispatchers.IO) {
            try {
                // Returns the stored record, or null when loadFromFile finds none. Any exception
                // while loading is logged and also becomes null, so a caller cannot tell a read
                // failure from an absent record.
                val latestSignIn = SerializableSignIn.loadFromFile()
                logger.d("signin", "Synced sign-in data: " + (latestSignIn?.user?.username ?: "No user"))
                latestSignIn
            } catch (e: Exception) {
                logger.e("signin", "MUDEXP_00036: Failed to sync sign-in data: ${e.message}", e)
                null
            }
        }
    }
}
