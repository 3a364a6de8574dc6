/*
 * Lets one close call cancel in-flight network work: use registers each resource under a lock, and
 * close marks the object cancelled and closes every resource still registered.
 */
package net.welvilin.vpn.ng.network

import java.io.Closeable
import java.io.InterruptedIOException

internal class NetworkCancellation : Closeable {
    private val resources = mutableSetOf<Closeable>()

    @Volatile
    var isCancelled = false
        private set

    fun check() {
        if (isCancelled || Thread.currentThread().isInterrupted) {
            throw InterruptedIOException("Cancelled")
        }
    }

    inline fun <T : Closeable, R> use(resource: T, block: (T) -> R): R =
        try {
            // Checking and adding under the same lock as close means a resource is either refused
            // as cancelled or registered in time to be closed; the finally still closes it if
            // check throws.
            synchronized(resources) {
                check()
                resources.add(resource)
            }
            block(resource)
        } finally {
            synchronized(resources) { resources.remove(resource) }
            resource.close()
        }

    override fun close() {
        val snapshot = synchronized(resources) {
            isCancelled = true
            resources.toList().also { resources.clear() }
        }
        snapshot.forEach { runCatching { it.close() } }
    }
}
