/*
 * Serializable cause categories: NONE, request and local-state causes, VPN connection causes, and
 * a closing UNKNOWN.
 */
package net.welvilin.vpn.ng.diagnostics

import kotlinx.serialization.Serializable

/** Bounded reason category. */
@Serializable
enum class JourneyReason {
    /**
     * Entries are encoded by name, so renaming one changes the serialized form.
     */
    NONE,

    USER_CANCELLED,
    NETWORK_UNAVAILABLE,
    DNS_FAILURE,
    TLS_FAILURE,
    CONNECT_TIMEOUT,
    REQUEST_TIMEOUT,
    CONNECTION_FAILURE,
    HTTP_ERROR,
    SIGNUP_REJECTED,
    SIGNIN_REJECTED,
    INVALID_RESPONSE,
    LOCAL_STORAGE_FAILURE,
    NO_SAVED_SESSION,
    CONFIG_INVALID,
    ACCOUNT_REQUIRED,
    ROUTE_MEASUREMENT,
    ROUTE_SYNC,
    ROUTE_UNAVAILABLE,

    // VPN connection
    PERMISSION_DENIED,
    SERVICE_START_FAILED,
    AUTH_REJECTED,
    SESSION_EXPIRED,
    AUTH_UNREACHABLE,
    RELAY_UNAVAILABLE,
    INTERFACE_FAILED,
    BACKEND_UNAVAILABLE,
    INTERRUPTED,

    /**
     * UNKNOWN sits apart from NONE, after every specific cause.
     */
    UNKNOWN,
}
