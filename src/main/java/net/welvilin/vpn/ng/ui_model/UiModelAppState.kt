/*
 * Holds a snapshot of the app's UI state, with connection flags derived from the tunnel status it
 * carries.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelStatus

/**
 * Var fields can change in place, while sessionReady and vpnStatus change only through copy.
 */
data class UiModelAppState(
    var firewallTestInited: Boolean = false,
    var firewallTestState: String = "Unknown",
    var autoLoginTried : Boolean = false,
    var autoLoginStatus  : String = "SigningIn",
    var signInUsername: String = "",
    var signInIsSignedIn: Boolean = false,

    val sessionReady : Boolean = false,
    val vpnStatus : TunnelStatus = TunnelStatus(),

    var isDataSavingEnabled : Boolean = false,
    var isBatteryOptimizationEnabled : Boolean = false,

    var showDataSavingInfoCard: Boolean = true,
    var showBatteryOptimizationInfoCard: Boolean = true,
    var showDestinationHintExplanation : Boolean = true,
) {
    /**
     * Recomputed on each read; true only in the CONNECTED phase.
     */
    val vpnIsConnected : Boolean get() = vpnStatus.phase == TunnelPhase.CONNECTED
    val vpnIsActive : Boolean get() = vpnStatus.isActive
}
