/*
 * Applies a shortest-path entry's server ids to a snapshot config, returning null when the route
 * cannot be resolved.
 */
package net.welvilin.vpn.ng.serializable

import net.welvilin.vpn.ng.singleton.ShortestPathEntry

fun SerializableSnapshotConfig.withRecommendedRoute(
    path: ShortestPathEntry,
    findServer: (Int) -> SerializableStaticNodeInfo?,
): SerializableSnapshotConfig? {
    // The primary server needs a positive sid and a non-blank ip.
    val primary = findServer(path.pathSidPrimary)
        ?.takeIf { it.sid > 0 && it.ip.isNotBlank() }
        ?: return null

    // The secondary server must also differ from the primary. When it is unused, the current
    // secondary is kept unchanged.
    val secondary = if (usesSecondaryServer) {
        findServer(path.pathSidSecondary)
            ?.takeIf { it.sid > 0 && it.sid != primary.sid && it.ip.isNotBlank() }
            ?: return null
    } else {
        selectedSecondaryServer
    }

    return copy(
        selectedPrimaryServer = primary,
        selectedSecondaryServer = secondary,
    )
}
