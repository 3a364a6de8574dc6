/*
 * Voucher data for kotlinx.serialization, mapping snake_case keys onto fields; each absent key
 * decodes as zero or an empty string.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SerializableVoucher(
    @SerialName("auto_refresh")
    val autoRefresh: Int = 0,
    val expire: String = "",
    @SerialName("expire_insecs")
    val expireInSecs: Int = 0,
    @SerialName("plan_type")
    val planType: Int = 0
)
