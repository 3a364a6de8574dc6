package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo
import net.welvilin.vpn.ng.singleton.ShortestPathEntry

data class AutomaticRoutes(
    val paths: List<ShortestPathEntry>,
    val primaryServer: SerializableStaticNodeInfo,
    val secondaryServer: SerializableStaticNodeInfo? = null,
) {
    // Up to two distinct relay sids: the primary server first, then primaries of paths
    // ending at the secondary server, excluding the secondary itself and non-positive sids.
    val multiPathRelaySids: List<Int>
        get() {
            val serverSids = listOf(primaryServer.sid)
            // This is empty when there is no secondary server, leaving at most the primary.
            val secondarySids = paths
                .filter { path -> secondaryServer != null && path.pathSidSecondary == secondaryServer.sid }
                .map { path -> path.pathSidPrimary }
            // The primary goes first so take(2) always keeps it when its sid is positive and
            // differs from the secondary's.
            return (serverSids + secondarySids)
                .filter { sid -> sid > 0 && sid != secondaryServer?.sid }
                .distinct()
                .take(2)
        }
}
