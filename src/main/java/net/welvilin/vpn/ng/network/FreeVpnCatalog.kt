/*
 * Posts a fixed GraphQL query for free VPN nodes, with the JWT as the Authorization header, and
 * decodes the JSON reply into servers. Non-success HTTP status, any GraphQL error or missing data
 * all surface as IOException; otherwise invalid entries are dropped, duplicates removed and the
 * rest ordered by location.
 */
package net.welvilin.vpn.ng.network

import java.io.IOException
import java.util.concurrent.TimeUnit

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

import net.welvilin.vpn.ng.serializable.FreeVpnServer

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class FreeVpnCatalog(
    private val url: String,
    private val client: OkHttpClient = OkHttpClient.Builder()
        .callTimeout(20, TimeUnit.SECONDS)
        .build()
) {
    suspend fun fetch(jwt: String): List<FreeVpnServer> {
        // A blank token fails before any request is sent.
        if (jwt.isBlank()) throw IOException("Sign in again")
        val request = Request.Builder()
            .url(url)
            .header("Authorization", jwt)
            .post("""{"query":"{ vNodes { vid publicIp location } }"}""".toRequestBody("application/json".toMediaType()))
            .build()
        val text = client.newCall(request).awaitText()
        if (!text.isSuccessful) throw IOException("Free VPN catalog HTTP ${text.code}")
        // Unknown keys are ignored so extra fields in the reply don't break decoding.
        val response = Json { ignoreUnknownKeys = true }.decodeFromString(Response.serializer(), text.text)
        // Any reported error fails the call, even when data is also present.
        if (response.errors.isNotEmpty() || response.data == null) throw IOException("Free VPN catalog unavailable")
        // Filtering runs before dedup, so the first valid server for each vid is kept.
        return response.data.vNodes
            .filter { it.isValid }
            .distinctBy { it.vid }
            .sortedBy { it.location }
    }

    @Serializable
    private data class Response(val data: Data? = null, val errors: List<GraphQlError> = emptyList())
    @Serializable
    private data class Data(val vNodes: List<FreeVpnServer>)
    @Serializable
    private data class GraphQlError(val message: String = "")
}
