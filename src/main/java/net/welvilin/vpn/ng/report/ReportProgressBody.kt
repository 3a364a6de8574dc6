package net.welvilin.vpn.ng.report

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.buffer

/**
 * Passes body through unchanged and reports the share of its bytes written so far, from 0 to 1.
 * A body of unknown length reports nothing.
 */
internal class ReportProgressBody(
    private val body: RequestBody,
    private val onProgress: (Float) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        var written = 0L
        val counting = object : ForwardingSink(sink) {
            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                written += byteCount
                if (total > 0) onProgress(written.toFloat() / total)
            }
        }.buffer()
        body.writeTo(counting)
        counting.flush()
    }
}
