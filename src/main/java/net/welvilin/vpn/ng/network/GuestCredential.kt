/*
 * Holds a guest key and, once provisioned with a positive uid, a guest username.
 */
package net.welvilin.vpn.ng.network

import kotlinx.serialization.Serializable

@Serializable
data class GuestCredential(val key: String, val uid: Int = 0, val username: String = "") {
    val provisioned: Boolean get() = uid > 0
    val isValid: Boolean
        get() = guestKeyFormat.matches(key) &&
            if (provisioned) guestNameFormat.matches(username)
            else uid == 0 && username.isEmpty()

    /**
     * Prints only the provisioned flag, never the key or username.
     */
    override fun toString() = "GuestCredential(provisioned=$provisioned)"
}
