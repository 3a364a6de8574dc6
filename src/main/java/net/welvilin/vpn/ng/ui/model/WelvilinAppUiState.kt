/*
 * Holds one snapshot of the app screen's state as plain fields: firewall test, auto-login,
 * sign-in, VPN connection, billing readiness, data-saving and battery-optimization settings, and
 * which info cards show.
 */
package net.welvilin.vpn.ng.ui.model

/**
 * Every field is a var with a default, so the object can be changed in place. As a data class,
 * equals and copy cover all fourteen fields.
 */
data class WelvilinAppUiState(
    var firewallTestInited: Boolean = false,
    var firewallTestState: String = "Unknown",
    var autoLoginTried: Boolean = false,
    var autoLoginStatus: String = "SigningIn",
    var signInUsername: String = "",
    var signInIsSignedIn: Boolean = true,
    var vpnIsConnected: Boolean = false,
    var isBillingPreparing: Boolean = false,
    var isBillingPrepared: Boolean = false,
    var isDataSavingEnabled: Boolean = false,
    var isBatteryOptimizationEnabled: Boolean = false,
    var showDataSavingInfoCard: Boolean = true,
    var showBatteryOptimizationInfoCard: Boolean = true,
    var showDestinationHintExplanation: Boolean = true,
)
