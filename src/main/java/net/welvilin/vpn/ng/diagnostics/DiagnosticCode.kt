/*
 * Lists diagnostic result codes as plain constants with no fields. Each ordinal and name comes
 * from the constant's position and spelling, so reordering or renaming a constant changes them.
 */
package net.welvilin.vpn.ng.diagnostics

enum class DiagnosticCode {
    NETWORK_READY,
    NETWORK_MISSING,
    CAPTIVE_PORTAL,
    DNS_READY,
    DNS_FAILED,
    DNS_UNKNOWN,
    WEB_READY,
    WEB_FAILED,
    VPN_CONNECTED,
    VPN_DISCONNECTED,
    VPN_INTERRUPTED,
    VPN_FAILED,
    VPN_CHANGING,
    EXIT_MATCH,
    EXIT_DIFFERENT,
    EXIT_PER_APP,
    EXIT_UNKNOWN,
    NEEDS_NETWORK,
    NEEDS_CONNECTION,
    NEEDS_RESPONSE,
    CONNECTION_CHANGING,
}
