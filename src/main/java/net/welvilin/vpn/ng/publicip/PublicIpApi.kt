/*
 * Looks up the device's public address with one GET and turns the body into a PublicIpResult
 * through parsePublicIpResponse. Each fetch derives a client with its own connection pool and no
 * cache, so an earlier lookup's connection or response is not reused, and that pool is emptied
 * afterwards.
 */
package net.welvilin.vpn.ng.publicip

import java.io.IOException
import java.util.concurrent.TimeUnit

import net.welvilin.vpn.ng.network.awaitText

import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Request

class PublicIpApi(
    private val url: String = "https://myip.service.example/api/myip",
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(6, TimeUnit.SECONDS)
        .retryOnConnectionFailure(false)
        .build()
) {
    suspend fun fetch(): PublicIpResult {
        // Allowing zero idle connections means a connection is not kept for reuse once the call
        // ends.
        val dedicatedPool = ConnectionPool(0, 1, TimeUnit.SECONDS)
        return try {
            val request = Request.Builder()
                .url(url)
                .header("Cache-Control", "no-cache, no-store")
                .build()
            val call = client.newBuilder()
                .connectionPool(dedicatedPool)
                .cache(null)
                .build()
                .newCall(request)
            val response = call.awaitText(8192)
            if (!response.isSuccessful) {
                // An unsuccessful response becomes an IOException carrying its code, such as "IP
                // lookup HTTP 503".
                throw IOException("IP lookup HTTP ${response.code}")
            }
            parsePublicIpResponse(response.text)
        } finally {
            dedicatedPool.evictAll()
        }
    }
}
