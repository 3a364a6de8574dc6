package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * A node that stops answering while connected: the tunnel tries to reconnect, ends with "The
 * connection was lost." after 60 s without a healthy backend, and Retry connects once it is back.
 */
class NodeLostTest : AppTest() {
    @Test
    fun lostNodeEndsTheTunnelAndRetryConnects() {
        Tunnel.start()
        Tunnel.connect()
        Tunnel.outage("127.0.0.3", down = true)
        try {
            Tunnel.shows("The connection was lost.", 120)
        } finally {
            Tunnel.outage("127.0.0.3", down = false)
        }
        assertEquals(TunnelRecovery.RETRY, (Tunnel.app() as net.welvilin.vpn.ng.MainApplication).tunnelConnection.status.value.recovery)
        Tunnel.tap("Retry")
        Tunnel.shows("Connected")
    }
}
