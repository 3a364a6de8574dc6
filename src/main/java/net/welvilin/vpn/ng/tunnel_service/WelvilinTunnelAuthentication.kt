package net.welvilin.vpn.ng.tunnel_service

import java.util.concurrent.TimeUnit

import net.welvilin.vpn.ng.JniWrapper
import net.welvilin.vpn.ng.serializable.SerializableSignIn
import net.welvilin.vpn.ng.singleton.WelvilinSingletonAppConfig
import net.welvilin.vpn.ng.singleton.WelvilinSingletonLogger

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Each pair returned by performAuthentication is a status code plus a message; a null message
 * means success.
 */
class WelvilinTunnelAuthentication(
    private val logger: WelvilinSingletonLogger,
    private val jni: JniWrapper,
    private val appConfig: WelvilinSingletonAppConfig
) {
    /**
     * Perform authentication using stored user data.
     * Get user info from SerializableSignIn class.
     * @return Pair of authentication status code and error message if any, null otherwise
     */
    fun performAuthentication(): Pair<Int, String?> {
        // loadFromFile can return null; the safe call then gives a null status, which also fails
        // the != 200 check and yields 500.
        val signinData = SerializableSignIn.loadFromFile()
        
        // If we don't have signin data or it's not successful, return error
        if (signinData?.status != 200) {
            return Pair(500, "Sign in data invalid or status not 200")
        }

        // Use the user data directly from SerializableSignIn
        val user = signinData.user
        // signinData is known non-null past the status check, so only a missing user reaches 501.
        if (user == null) {
            return Pair(501, "User data is null")
        }

        try {
            val authResult = jni.auth(user.username, user.tokenV3)
            // Any non-200 result is passed back unchanged; the text only labels the codes 550 to
            // 558, and every other code gets a generic message.
            if (authResult != 200) {
                return when (authResult) {
                    550 -> {
                        Pair(authResult, "Failed to get username string")
                    }
                    551 -> {
                        Pair(authResult, "Failed to get token string")
                    }
                    552 -> {
                        Pair(authResult, "Failed to connect to authentication server")
                    }
                    553 -> {
                        Pair(authResult, "Failed to send authentication request")
                    }
                    554 -> {
                        Pair(authResult, "Failed to read authentication response")
                    }
                    555 -> {
                        Pair(authResult, "Invalid authentication response size")
                    }
                    556 -> {
                        Pair(authResult, "Wrong token or username/password")
                    }
                    557 -> {
                        Pair(authResult, "Authentication failed (server error or account not activated)")
                    }
                    558 -> {
                        Pair(authResult, "Invalid authentication message status")
                    }
                    else -> {
                        Pair(authResult, "Unknown authentication error")
                    }
                }
            }
            return Pair(authResult, null)
        } catch (e: Exception) {
            // 502 keeps exceptions from the native call apart from the 500 and 501 input checks.
            return Pair(502, "Auth error: ${e.message}")
        }
    }

    /**
     * Get VPN configuration from the authenticated session using JNI.
     * This should be called after successful authentication.
     * @return VPN config string
     */
    fun getAuthVpnConfig(): String? {
        return jni.authVpnConfig()
    }

    /**
     * Make HTTP auth request to the authentication server.
     * @param reqBody The authentication request data
     * @return Response data or null if failed
     */
    fun authc_http(reqBody: ByteArray?): ByteArray? {
        try {
            // Prepare the request body
            val mediaType = "application/octet-stream".toMediaType()
            // A null reqBody throws here and is caught below, so the caller gets null rather than
            // an exception.
            val requestBody = reqBody!!.toRequestBody(mediaType)

            // Build the request
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .build()

            val httpRequest = Request.Builder()
                .url(appConfig.u("https://auth.vpn-service.example/"))
                .post(requestBody)
                .build()

            // Make the request and wait for response
            val response = client.newCall(httpRequest).execute()

            // Check if the request was successful
            if (!response.isSuccessful) {
                logger.w(
                    "tunnel_authentication",
                    "MUDEXP_00097: Unsuccessful auth response: ${response.code}"
                )
                // A non-2xx status, an absent body and a thrown error all end as null, so callers
                // cannot tell them apart.
                response.close()
                return null
            }

            // Get the response body bytes
            return response.body?.bytes()
        } catch (e: Exception) {
            logger.e(
                "tunnel_authentication",
                "MUDEXP_00098: Failed to call the auth request: $e",
                e
            )
            return null
        }
    }
}
