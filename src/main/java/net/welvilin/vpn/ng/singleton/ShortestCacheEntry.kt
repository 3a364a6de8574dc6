/*
 * Holds a list of ShortestPathEntry values together with a Long timestamp.
 */
package net.welvilin.vpn.ng.singleton

data class ShortestCacheEntry(
    val paths: List<ShortestPathEntry>,
    val timestamp: Long
)
