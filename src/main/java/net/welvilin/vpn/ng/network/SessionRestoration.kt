package net.welvilin.vpn.ng.network

import net.welvilin.vpn.ng.serializable.SerializableSignInUser

// The account is returned only if it matches any live session and, while the
// tunnel is down, matches either the live or the saved session.
internal fun restorableSession(
    account: SerializableSignInUser?,
    responseStatus: Int,
    liveSessionUid: Int?,
    savedSessionUid: Int?,
    tunnelActive: Boolean
): SerializableSignInUser? {
    if (
        responseStatus != 200 ||
        account == null ||
        account.uid <= 0 ||
        account.username.isBlank() ||
        account.tokenV3.isBlank()
    ) return null

    if (liveSessionUid != null && liveSessionUid != account.uid) return null
    // Only reached with no live session or a matching one; with no live session and the tunnel
    // down, the saved uid must match, and a null saved uid rejects.
    if (
        !tunnelActive &&
        account.uid != liveSessionUid &&
        account.uid != savedSessionUid
    ) return null
    return account
}
