/*
 * Process-wide holder of one shared SessionGuard instance.
 */
package net.welvilin.vpn.ng.network

object AccountSession {
    val guard = SessionGuard()
}
