/*
 * Lists the tunnel backend kinds, each with a numeric code and a string label.
 */
package net.welvilin.vpn.ng.tunnel

enum class TunnelBackendType(val type: Int) {
    NORMAL(1),
    CT_MUDWFP(2),
    MUDURD(3);

    fun getTypeString(): String {
        return when (this) {
            NORMAL -> "normal"
            CT_MUDWFP -> "broker-ct_mudwfp"
            MUDURD -> "broker-mudurd"
        }
    }
}
