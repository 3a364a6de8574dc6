/*
 * Derives paid-node access and account-action needs from user and snapshot fields, and copies a
 * sign-in user into the user-info shape. needsAccountAction builds on hasPaidNodeAccess and
 * requiresCreditsFor.
 */
package net.welvilin.vpn.ng.serializable

val SerializableUserInfoUser.hasPaidNodeAccess: Boolean
    get() {
        if (guest) return false
        // With v4User 0, payCredits must be above zero. With 1, a voucher must exist. Guests and
        // any other value get no access.
        return when (v4User) {
            0 -> payCredits > 0.0
            1 -> voucher != null
            else -> false
        }
    }

fun SerializableStaticNodeInfo.isPbeNode(): Boolean {
    // The match is a case-sensitive substring test on location.
    return location.contains("PBE")
}

val SerializableSnapshotNodeMode.requiresPaidAccess: Boolean
    get() = this != SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC

fun SerializableSnapshotNodeMode.requiresCreditsFor(serverLocation: String): Boolean {
    // For example, BASIC mode at a "PBE" location gives false, BASIC elsewhere gives true, and
    // every other mode gives true.
    return requiresPaidAccess || !serverLocation.contains("PBE")
}

fun SerializableUserInfoUser?.needsAccountAction(
    snapshot: SerializableSnapshotConfig?,
): Boolean {
    if (this == null || hasPaidNodeAccess) return false
    // Without a snapshot, guests need no action, while non-guests lacking paid access do.
    if (guest && snapshot == null) return false

    // A config with freeVpnServer set never needs action.
    return snapshot == null ||
        (snapshot.freeVpnServer == null &&
            snapshot.nodeMode.requiresCreditsFor(snapshot.selectedPrimaryServer.location))
}

fun SerializableSignInUser.toUserInfo(): SerializableUserInfoUser = SerializableUserInfoUser(
    activated = activated,
    aliasUid = aliasUid,
    apiKey = apiKey,
    items = items,
    jwt = jwt,
    lang = lang,
    notifications = notifications,
    payCredits = payCredits,
    payCreditsRunningLow = payCreditsRunningLow,
    payCurrency = payCurrency,
    payExchangeRateTo = payExchangeRateTo,
    payLastTime = payLastTime,
    uid = uid,
    username = username,
    v4User = v4User,
    v4UserChangable = v4UserChangable,
    voucher = voucher,
    tusagePnDomIbytes = tusagePnDomIbytes,
    tusagePnDomObytes = tusagePnDomObytes,
    tusagePnIntIbytes = tusagePnIntIbytes,
    tusagePnIntObytes = tusagePnIntObytes,
    guest = guest,
)
