/*
 * A closeable session that runs a connection for a profile string.
 */
package net.welvilin.vpn.ng.tunnel

import java.io.Closeable

internal interface FreeVpnConnectionSession : Closeable {
    fun run(profile: String)
}
