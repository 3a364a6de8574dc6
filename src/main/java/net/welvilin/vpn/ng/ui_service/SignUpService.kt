/*
 * Registers a new account by posting username, password and email as a form to the signup endpoint
 * on the IO dispatcher, then decoding the JSON reply as SerializableSignUpResponse. Nothing is
 * saved to file and no config setting is changed. The result is a Pair of success flag and
 * message: the server's info text on success, or an error text otherwise. HTTP, network and parse
 * failures are logged and returned as false instead of thrown.
 */
package net.welvilin.vpn.ng.ui_service

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.serializable.SerializableSignUpResponse
import net.welvilin.vpn.ng.singleton.WelvilinSingletonAppConfig
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger

import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Provides functionality to sign up a user against the backend API.
 * Firewall bypass mode is not changed here.
 */
class SignUpService {

    val logger = WelvilinSingletonLogger.getInstance()
    /**
     * Used only for its u call when building the request URL.
     */
    var appConfig = WelvilinSingletonAppConfig.getInstance()

    suspend fun signup(username: String, password: String, email: String): Pair<Boolean, String> {
        return withContext(Dispatchers.IO) {
            try {
                // Sends the same fixed device and version fields as sign-in, plus the email
                // address.
                val requestBody = FormBody.Builder()
                    .add("username", username)
                    .add("password", password)
                    .add("device", "android")
                    .add("version", "5.0.8")
                    .add("email", email)
                    .build()

                val request = Request.Builder()
                    .url(appConfig.u("https://service.example/api/signup"))
                    .addHeader("Accept-Language", Locale.getDefault().language)
                    .post(requestBody)
                    .build()

                // A new client is built for each call, with 10-second connect, read and write
                // limits; a timeout ends up in the outer catch.
                val client = OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build()

                val response: Response = client.newCall(request).execute()

                // Non-2xx replies are closed unread and reported using the Response's own string
                // form, which includes the status code.
                if (!response.isSuccessful) {
                    val errorMessage = "Unexpected code $response"
                    logger.e("signup", "MUDEXP_00048: Signup failed: $errorMessage", IOException("HTTP error code: ${response.code}"))
                    response.close()
                    return@withContext Pair(false, errorMessage)
                }

                // The body is read fully once here. A null body is decoded below as "{}".
                val responseBody = response.body?.string()
                logger.d("signup", "Signup response: $responseBody")
                response.body?.close()

                val json = Json {
                    ignoreUnknownKeys = true
                }

                try {
                    // Because the Json above ignores unknown keys, extra fields in the reply do
                    // not cause a parsing failure.
                    val signUpResponse = json.decodeFromString<SerializableSignUpResponse>(responseBody ?: "{}")
                    
                    // Success is decided by the status field in the JSON, not by the HTTP code
                    // alone. For example, a 200 reply whose body has status 400 returns false with
                    // that body's error text.
                    return@withContext if (signUpResponse.status == 200) {
                        Pair(true, signUpResponse.info ?: "Unknown error")
                    } else {
                        val errorMessage = signUpResponse.error ?: "Unknown error"
                        logger.e("signup", "MUDEXP_00049: Signup failed: $errorMessage", Exception(errorMessage))
                        Pair(false, errorMessage)
                    }
                } catch (e: SerializationException) {
                    logger.e("signup", "MUDEXP_00050: JSON parsing error: ${e.message}", e)
                    return@withContext Pair(false, e.message ?: "JSON parsing error")
                }
            } catch (e: Exception) {
                // Catches IO errors and timeouts from execute or from reading the body, returning
                // false with the exception's message.
                logger.e("signup", "MUDEXP_00051: Signup error: ${e.message}", e)
                return@withContext Pair(false, e.message ?: "Unknown error")
            }
        }
    }
}
