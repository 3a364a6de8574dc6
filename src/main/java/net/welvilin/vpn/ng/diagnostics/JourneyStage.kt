/*
 * Names the steps that a recorded journey event can belong to.
 */
package net.welvilin.vpn.ng.diagnostics

import kotlinx.serialization.Serializable

@Serializable
enum class JourneyStage {

	APP_OPEN,

	SIGN_UP,
	SIGN_IN,
	AUTO_SIGN_IN,

	SESSION_READY,
	SERVICE_REACHABILITY,

	/**
	 * VPN_CONNECT is the only VPN stage that can turn a start or a success into a milestone.
	 */
	VPN_CONNECT,
	VPN_VALIDATE,
	VPN_CONFIG_SAVE,
	VPN_ROUTE,
	VPN_PERMISSION,
	VPN_SERVICE,
	VPN_AUTH,
	VPN_RELAY_SELECTION,
	VPN_INTERFACE,
	VPN_BACKEND,

}
