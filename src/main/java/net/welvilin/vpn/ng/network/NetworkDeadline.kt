/*
 * Bounds a blocking call by closing its resource after the given delay on one shared daemon timer
 * thread, which makes blocking I/O on that resource fail; if the block finishes first, the pending
 * close is cancelled.
 */
package net.welvilin.vpn.ng.network

import java.io.Closeable
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal object NetworkDeadline {
    private val timer = ScheduledThreadPoolExecutor(1) { runnable ->
        Thread(runnable, "vpn-network-timeouts").apply { isDaemon = true }
    }.apply {
        removeOnCancelPolicy = true
    }

    inline fun <T> run(milliseconds: Long, resource: Closeable, block: () -> T): T {
        val future = timer.schedule(
            Runnable { runCatching { resource.close() } },
            milliseconds,
            TimeUnit.MILLISECONDS
        )
        return try {
            block()
        } finally {
            future.cancel(false)
        }
    }
}
