package net.welvilin.vpn.ng.tunnel

import net.welvilin.vpn.ng.AppTest
import net.welvilin.vpn.ng.MainApplication
import net.welvilin.vpn.ng.serializable.SerializableSnapshotNodeMode.SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC
import net.welvilin.vpn.ng.singleton.SingletonLogger
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Heartbeat and credit failures end the tunnel with their messages. The service first checks 250 s
 * after the data path starts, so this drives the watch with its sleep skipped.
 */
class MasterCheckTest : AppTest() {
    private fun endedBy(heartbeat: Int, credits: Int, location: String = "JP Tokyo (Tokyo 1)"): TunnelStatus {
        val app = Tunnel.app() as MainApplication
        val connection = TunnelConnectionState().apply { beginConnect(); connected() }
        var checks = 0
        val check = TunnelMasterCheck(SERIALIZABLE_SNAPSHOT_NODE_MODE_BASIC, location, { heartbeat }, { credits })
        TunnelHealthMonitor(app, SingletonLogger.getInstance(), connection, app.vpnJourney, { ++checks > 3 }, { _, _ -> }, sleep = {})
            .watchMaster(check::check)
        return connection.status.value
    }

    @Test
    fun heartbeatAndCreditFailuresEndTheTunnel() {
        endedBy(heartbeat = 1, credits = 1).let {
            assertEquals("The connection was lost." to TunnelRecovery.RETRY, it.error to it.recovery)
        }
        endedBy(heartbeat = 0, credits = 1).let {
            assertEquals(Tunnel.app().getString(net.welvilin.vpn.ng.R.string.connection_credit_failed) to TunnelRecovery.ACCOUNT, it.error to it.recovery)
        }
        // A free-tier (PBE) node needs no credits, and a live heartbeat keeps the tunnel up.
        assertEquals(TunnelPhase.CONNECTED, endedBy(heartbeat = 0, credits = 1, location = "US PBE Oregon (PBE Portland)").phase)
    }
}
