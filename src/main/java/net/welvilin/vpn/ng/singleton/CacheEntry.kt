/*
 * Holds ShortestPathEntry results together with a Long timestamp stored beside them.
 */
package net.welvilin.vpn.ng.singleton

data class CacheEntry(
    val paths: List<ShortestPathEntry>,
    val timestamp: Long
)
