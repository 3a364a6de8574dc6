package net.welvilin.vpn.ng.diagnostics

import kotlinx.serialization.Serializable

/**
 * Progress steps of the signup/first-connection flow.
 */
@Serializable
enum class JourneyMilestone {
    /**
     * Serialized by name, so renaming a constant breaks decoding of previously encoded sets.
     */
    FIRST_OPEN,
    SIGNUP_STARTED,
    SIGNUP_SUCCEEDED,
    SIGNIN_SUCCEEDED,
    VPN_STARTED,
    VPN_SUCCEEDED,
}
