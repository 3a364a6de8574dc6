/*
 * Maps connection protocol names to UDP, TCP or UNKNOWN, and each constant carries an Int value.
 */
package net.welvilin.vpn.ng

enum class WelvilinTunnelServerProtocol(val value: Int) {
    UDP(0),
    TCP(1),
    UNKNOWN(-1);

    val isTcp: Boolean
        get() = this == TCP

    companion object {
        fun fromConnectionProtocol(connectionProtocol: String): WelvilinTunnelServerProtocol {
            // Matching is exact and case-sensitive, so any name not listed here, such as "tcp",
            // yields UNKNOWN.
            return when (connectionProtocol) {
                "TCP_P10006", "TCP", "TCP_HTTPS", "TCP_P1723" -> TCP
                "UDP", "UDP_DNS", "UDP_P500", "UDP_P10006" -> UDP
                else -> UNKNOWN
            }
        }
    }
}
