/*
 * Derives connection rules from a snapshot config: whether the node mode uses a second server,
 * whether "Auto" placeholders are selected, and whether a destination hint is needed. The
 * properties build on each other, with usesSecondaryServer feeding usesAutomaticServer, which in
 * turn feeds supportsDestination, requiresAutomaticRoutes and needsDestination. A non-null
 * freeVpnServer makes every public flag false. validationError runs its checks in a fixed order
 * and returns the first error, or null. withAutomaticServers and withFreeVpnServer return copies.
 */
package net.welvilin.vpn.ng.serializable

val SerializableSnapshotConfig.usesSecondaryServer: Boolean
    get() = freeVpnServer == null && (
        nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED ||
            nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH
        )

/**
 * The secondary slot counts only when the mode uses it. For example, in advanced mode with primary
 * sid 5 and secondary "Auto", this is true.
 */
val SerializableSnapshotConfig.usesAutomaticServer: Boolean
    get() = freeVpnServer == null && (
        selectedPrimaryServer.location == "Auto" ||
            (usesSecondaryServer && selectedSecondaryServer.location == "Auto")
        )

/**
 * A concrete secondary server does not block this when the mode ignores that slot.
 */
val SerializableSnapshotConfig.allServersAutomatic: Boolean
    get() = freeVpnServer == null &&
        selectedPrimaryServer.location == "Auto" &&
        (!usesSecondaryServer || selectedSecondaryServer.location == "Auto")

val SerializableSnapshotConfig.supportsDestination: Boolean
    get() = freeVpnServer == null && (
        usesAutomaticServer ||
            nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH
        )

private val SerializableSnapshotConfig.hasDestination: Boolean
    get() = destinationHint != null && destinationHint.location != "Unknown"

val SerializableSnapshotConfig.requiresAutomaticRoutes: Boolean
    get() = freeVpnServer == null && (
        usesAutomaticServer ||
            (
                nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH &&
                    hasDestination
                )
        )

val SerializableSnapshotConfig.needsDestination: Boolean
    get() = usesAutomaticServer && !hasDestination

fun SerializableSnapshotConfig.withAutomaticServers(): SerializableSnapshotConfig = copy(
    selectedPrimaryServer = SerializableStaticNodeInfo(location = "Auto"),
    selectedSecondaryServer = if (usesSecondaryServer) {
        SerializableStaticNodeInfo(location = "Auto")
    } else {
        selectedSecondaryServer
    },
)

fun SerializableSnapshotConfig.isOtherSelectedServer(
    server: SerializableStaticNodeInfo,
    isSecondary: Boolean,
): Boolean {
    // The counterpart is the server in the opposite slot from the one being checked.
    val counterpart = if (isSecondary) {
        selectedPrimaryServer
    } else {
        selectedSecondaryServer
    }
    // Two servers match only by a positive sid, so "Auto" entries and entries with sid <= 0 never
    // match.
    return usesSecondaryServer &&
        server.location != "Auto" &&
        counterpart.location != "Auto" &&
        server.sid > 0 &&
        server.sid == counterpart.sid
}

fun SerializableSnapshotConfig.validationError(): ConnectionSettingsError? {
    // On the free VPN path, only server validity and app selection are checked. The destination,
    // sid and MTU checks are skipped.
    if (freeVpnServer != null) {
        if (!freeVpnServer.isValid) return ConnectionSettingsError.SERVER
        if (vpnMode ==
            SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN &&
            selectedApps.none { it.isEnabled }
        ) {
            return ConnectionSettingsError.NO_APPS
        }
        return null
    }
    if (needsDestination) return ConnectionSettingsError.DESTINATION
    // "Auto" placeholders are resolved later, so only concrete servers need a positive sid.
    if (selectedPrimaryServer.location != "Auto" && selectedPrimaryServer.sid <= 0) {
        return ConnectionSettingsError.SERVER
    }
    if (
        usesSecondaryServer &&
        selectedSecondaryServer.location != "Auto" &&
        selectedSecondaryServer.sid <= 0
    ) {
        return ConnectionSettingsError.SERVER
    }
    if (
        usesSecondaryServer &&
        selectedPrimaryServer.location != "Auto" &&
        selectedPrimaryServer.sid == selectedSecondaryServer.sid
    ) {
        return ConnectionSettingsError.IDENTICAL_SERVERS
    }
    if (vpnMode ==
        SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN &&
        selectedApps.none { it.isEnabled }
    ) {
        return ConnectionSettingsError.NO_APPS
    }
    // The bounds are inclusive: 576 and 1350 pass, while 1400 returns MTU.
    if (mtu !in 576..1350) return ConnectionSettingsError.MTU
    return null
}

fun SerializableSnapshotConfig.withFreeVpnServer(
    server: FreeVpnServer,
): SerializableSnapshotConfig = copy(freeVpnServer = server)
