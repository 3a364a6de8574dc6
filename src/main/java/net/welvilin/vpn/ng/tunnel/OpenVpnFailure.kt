/*
 * Translates failure event names into a message resource and a diagnostic reason, so one value
 * carries both the user text and the journey classification. Unknown names make fromEvent return
 * null, and the caller decides what to do.
 */
package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.diagnostics.JourneyReason

internal enum class OpenVpnFailure(
    val message: Int,
    val reason: JourneyReason,
) {
    AUTHENTICATION(R.string.openvpn_auth_failed, JourneyReason.AUTH_REJECTED),
    /**
     * CERTIFICATE and TLS share the TLS_FAILURE reason and differ only in their message.
     */
    CERTIFICATE(R.string.openvpn_certificate_failed, JourneyReason.TLS_FAILURE),
    TLS(R.string.openvpn_tls_failed, JourneyReason.TLS_FAILURE),
    TIMEOUT(R.string.openvpn_timeout, JourneyReason.CONNECT_TIMEOUT),
    INTERFACE(R.string.openvpn_interface_failed, JourneyReason.INTERFACE_FAILED),
    PROFILE(R.string.free_vpn_profile_failed, JourneyReason.CONFIG_INVALID),
    ENGINE(R.string.openvpn_engine_failed, JourneyReason.BACKEND_UNAVAILABLE),
    EXITED(R.string.openvpn_engine_exited, JourneyReason.INTERRUPTED),
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive. EXITED has no event name here, so this never
         * returns it.
         */
        fun fromEvent(name: String): OpenVpnFailure? = when (name) {
            "AUTH_FAILED" -> AUTHENTICATION
            "CERTIFICATE_FAILED" -> CERTIFICATE
            "TLS_FAILED" -> TLS
            "CONNECTION_TIMEOUT" -> TIMEOUT
            "INTERFACE_FAILED" -> INTERFACE
            "PROFILE_INVALID" -> PROFILE
            "ENGINE_FAILED" -> ENGINE
            else -> null
        }
    }
}
