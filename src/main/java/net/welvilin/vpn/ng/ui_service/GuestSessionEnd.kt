/*
 * Identifies an ended guest session by uid, username and generation.
 */
package net.welvilin.vpn.ng.ui_service

data class GuestSessionEnd(
    val uid: Int,
    val username: String,
    val generation: Long,
)
