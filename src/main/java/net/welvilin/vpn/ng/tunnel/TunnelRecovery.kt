/*
 * Recovery actions a tunnel may need; TunnelMasterCheck yields RETRY and ACCOUNT.
 */
package net.welvilin.vpn.ng.tunnel

enum class TunnelRecovery {
    RETRY,
    SIGN_IN,
    ACCOUNT,
}
