/*
 * Holds the username and message returned by a registration attempt.
 */
package net.welvilin.vpn.ng.ui_model

data class UiRegistrationResult(
    val username: String,
    val message: String,
)
