/*
 * Reports whether the tunnel is inactive by negating its status flag.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.tunnel.TunnelStatus

fun isTunnelInactive(status: TunnelStatus): Boolean = !status.isActive
