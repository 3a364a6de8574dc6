/*
 * Stores a random version for a pending upload through the read and write functions; acknowledge
 * clears it only while that version is still stored, so acknowledging an older mark leaves a newer
 * one pending.
 */
package net.welvilin.vpn.ng.network

import java.util.UUID

internal class PendingUpload(
    private val read: () -> String?,
    private val write: (String?) -> Unit
) {
    @Synchronized
    fun mark(): String = UUID.randomUUID().toString().also(write)

    @Synchronized
    fun pending(): String? = read()

    @Synchronized
    fun acknowledge(version: String): Boolean {
        if (read() != version) return false
        write(null)
        return true
    }
}
