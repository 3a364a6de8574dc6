package net.welvilin.vpn.ng.network

import java.io.IOException
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.suspendCancellableCoroutine

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * A reply read in full: its HTTP code and its body as text.
 */
class HttpResponse(val code: Int, val text: String) {
    val isSuccessful: Boolean get() = code in 200..299
}

/**
 * Runs the call on OkHttp's own threads and reads at most maxBytes of the body; a longer body
 * fails with IOException. Cancelling the coroutine cancels the call.
 */
suspend fun Call.awaitText(maxBytes: Long = 1_048_576L): HttpResponse =
    suspendCancellableCoroutine { continuation ->
        continuation.invokeOnCancellation { cancel() }
        enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resumeWith(runCatching {
                    response.use {
                        val source = it.body!!.source()
                        // Asking for one byte more than allowed tells an oversized body apart
                        // without reading all of it.
                        if (source.request(maxBytes + 1)) throw IOException("Response larger than $maxBytes bytes")
                        HttpResponse(it.code, source.readString(it.body!!.contentType()?.charset() ?: Charsets.UTF_8))
                    }
                })
            }
        })
    }
