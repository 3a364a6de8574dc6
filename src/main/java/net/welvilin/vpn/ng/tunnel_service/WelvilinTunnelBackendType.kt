/*
 * Names the three backend kinds, each with a numeric code and a lowercase string label.
 */
package net.welvilin.vpn.ng.tunnel_service

enum class WelvilinTunnelBackendType(val type: Int) {
    NORMAL(1),
    CT_MUDWFP(2),
    MUDURD(3),
    ;

    // GETTER
    fun getTypeString(): String {
        return when (this) {
            NORMAL -> "normal"
            CT_MUDWFP -> "broker-ct_mudwfp"
            MUDURD -> "broker-mudurd"
        }
    }
}
