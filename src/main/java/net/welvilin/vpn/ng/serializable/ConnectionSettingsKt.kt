/*
 * Derives server-selection and routing facts from a snapshot config, where the location "Auto"
 * marks a server chosen automatically. The secondary server only counts in node modes that use it,
 * so the checks consult usesSecondaryServer first. validationError combines these checks and
 * returns the first problem it finds, or null.
 */
package net.welvilin.vpn.ng.serializable

val SerializableSnapshotConfig.usesSecondaryServer: Boolean
    get() = nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_ADVANCED ||
        nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH

val SerializableSnapshotConfig.usesAutomaticServer: Boolean
    get() = selectedPrimaryServer.location == "Auto" ||
        usesSecondaryServer && selectedSecondaryServer.location == "Auto"

val SerializableSnapshotConfig.allServersAutomatic: Boolean
    get() = selectedPrimaryServer.location == "Auto" &&
        (!usesSecondaryServer || selectedSecondaryServer.location == "Auto")

val SerializableSnapshotConfig.supportsDestination: Boolean
    get() = usesAutomaticServer || nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH

/**
 * True only when a hint exists and its location is not "Unknown"; a null hint gives false.
 */
private val SerializableSnapshotConfig.hasDestination: Boolean
    get() = destinationHint?.let { it.location != "Unknown" } == true

/**
 * Because && binds tighter than ||, multi-path mode with fixed servers needs automatic routes only
 * once a destination is known.
 */
val SerializableSnapshotConfig.requiresAutomaticRoutes: Boolean
    get() = usesAutomaticServer ||
        nodeMode == SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_MULTI_PATH &&
        hasDestination

val SerializableSnapshotConfig.needsDestination: Boolean
    get() = usesAutomaticServer && !hasDestination

/**
 * The secondary slot is left unchanged when the node mode does not use it.
 */
fun SerializableSnapshotConfig.withAutomaticServers(): SerializableSnapshotConfig = copy(
    selectedPrimaryServer = SerializableStaticNodeInfo(location = "Auto"),
    selectedSecondaryServer = if (usesSecondaryServer) {
        SerializableStaticNodeInfo(location = "Auto")
    } else {
        selectedSecondaryServer
    }
)

fun SerializableSnapshotConfig.isOtherSelectedServer(
    server: SerializableStaticNodeInfo,
    isSecondary: Boolean
): Boolean {
    // Picks the slot opposite the one being edited, so editing the secondary compares against the
    // primary and vice versa.
    val selected = if (isSecondary) selectedPrimaryServer else selectedSecondaryServer
    return usesSecondaryServer &&
        server.location != "Auto" &&
        selected.location != "Auto" &&
        server.sid > 0 &&
        server.sid == selected.sid
}

/**
 * Checks run in order and the first match wins, so a config needing a destination reports
 * DESTINATION even if its MTU is also out of range.
 */
fun SerializableSnapshotConfig.validationError(): ConnectionSettingsError? = when {
    needsDestination -> ConnectionSettingsError.DESTINATION
    selectedPrimaryServer.location != "Auto" && selectedPrimaryServer.sid <= 0 ->
        ConnectionSettingsError.SERVER
    usesSecondaryServer &&
        selectedSecondaryServer.location != "Auto" && selectedSecondaryServer.sid <= 0 ->
        ConnectionSettingsError.SERVER
    usesSecondaryServer &&
        selectedPrimaryServer.location != "Auto" &&
        selectedPrimaryServer.sid == selectedSecondaryServer.sid ->
        ConnectionSettingsError.IDENTICAL_SERVERS
    vpnMode == SerializableSnapshotVpnMode.SERIALIZABLE_SNAPSHOT_VPN_MODE_PER_APP_VPN &&
        selectedApps.none(SerializableSnapshotAppSelection::isEnabled) -> ConnectionSettingsError.NO_APPS
    // The range is inclusive, so 576 and 1350 pass while 575 or 1351 give MTU.
    mtu !in 576..1350 -> ConnectionSettingsError.MTU
    else -> null
}
