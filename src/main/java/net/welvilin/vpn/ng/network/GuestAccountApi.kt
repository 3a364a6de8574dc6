/*
 * Sends guest-account form posts carrying a guest key through one shared post helper, which checks
 * the key format, passes the URL through the injected endpoint function, and throws
 * GuestRequestFailure on a non-success HTTP code or a body status other than 200; create,
 * conversionLink and delete then vet the decoded fields.
 */
package net.welvilin.vpn.ng.network

import java.util.Locale
import kotlinx.serialization.json.Json
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

class GuestAccountApi(
    client: OkHttpClient,
    private val endpoint: (String) -> String
) {
    /**
     * Redirects are not followed, so a 3xx reply fails the isSuccessful check in post instead of
     * being chased.
     */
    private val client: OkHttpClient =
        client.newBuilder()
            .followRedirects(false)
            .followSslRedirects(false)
            .build()
    private val json = Json { ignoreUnknownKeys = true }

    private suspend fun post(
        path: String,
        key: String,
        agreement: Boolean = false
    ): GuestAccountResponse {
        require(guestKeyFormat.matches(key))
        val body = FormBody.Builder().add("guest_key", key).apply {
            if (agreement) add("agreement", "1")
        }.build()
        val request = Request.Builder()
            .url(endpoint("https://signup.example/api/signup/guest$path"))
            .addHeader("Accept-Language", Locale.getDefault().toLanguageTag())
            .post(body)
            .build()
        val response = client.newCall(request).awaitText(65536L)
        if (!response.isSuccessful) throw GuestRequestFailure(response.code)
        val value = json.decodeFromString<GuestAccountResponse>(response.text)
        // A 2xx reply is not enough; the decoded status must also be 200, and both codes go into
        // the failure.
        if (value.status != 200) throw GuestRequestFailure(response.code, value.status)
        return value
    }

    suspend fun create(key: String): GuestAccountIdentity {
        val user = post("", key, agreement = true).user
        if (user == null || !user.guest || user.uid <= 0 || !guestNameFormat.matches(user.username)) {
            throw GuestRequestFailure(200, 200)
        }
        return user
    }

    suspend fun conversionLink(key: String): String {
        val url = validGuestConversionUrl(post("/convert/link", key).url)
        if (url == null) throw GuestRequestFailure(200, 200)
        return url
    }

    suspend fun delete(key: String) {
        post("/delete", key)
    }
}
