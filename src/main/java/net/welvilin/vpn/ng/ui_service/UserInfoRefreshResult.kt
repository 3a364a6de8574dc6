/*
 * Outcome of an account refresh, with guest-session end details when present.
 */
package net.welvilin.vpn.ng.ui_service

data class UserInfoRefreshResult(
    val success: Boolean,
    val message: String,
    val endedGuestSession: GuestSessionEnd? = null
)
