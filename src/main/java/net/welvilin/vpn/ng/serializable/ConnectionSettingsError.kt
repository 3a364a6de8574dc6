/*
 * Names the kinds of problem that connection settings validation can report.
 */
package net.welvilin.vpn.ng.serializable

enum class ConnectionSettingsError {
    DESTINATION,
    IDENTICAL_SERVERS,
    NO_APPS,
    MTU,
    SERVER
}
