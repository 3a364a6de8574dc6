/*
 * Holds one user record that kotlinx.serialization maps to and from a keyed object, with no logic
 * of its own. @SerialName ties each snake_case wire key to a camelCase property, and the items
 * list and voucher use other serializable classes.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a key missing from the input decodes to zero, an empty string
 * or list, false or null instead of failing. The three nullable fields also accept an explicit
 * null. The four byte counters are Long, so values beyond the Int range still fit.
 */
@Serializable
data class SerializableSignInUser(
    val activated: Int = 0,
    @SerialName("alias_uid")
    val aliasUid: Int = 0,
    @SerialName("api_key")
    val apiKey: String = "",
    val items: List<SerializableSignInUserItem> = emptyList(),
    val jwt: String = "",
    val lang: String = "",
    val notifications: List<String> = emptyList(),
    @SerialName("pay_credits")
    val payCredits: Double = 0.0,
    @SerialName("pay_credits_running_low")
    val payCreditsRunningLow: Boolean = false,
    @SerialName("pay_currency")
    val payCurrency: String = "",

    @SerialName("pay_exchange_rateto")
    val payExchangeRateTo: Double = 0.0,
    @SerialName("pay_lasttime")
    val payLastTime: String? = null,
    @SerialName("token_v3")
    val tokenV3: String = "",
    val uid: Int = 0,
    val username: String = "",
    @SerialName("v4_user")
    val v4User: Int = 0,
    @SerialName("v4_user_changable")
    val v4UserChangable: String? = null,
    val voucher: SerializableVoucher? = null,
    @SerialName("tusage_pn_dom_ibytes")
    val tusagePnDomIbytes: Long = 0,
    @SerialName("tusage_pn_dom_obytes")
    val tusagePnDomObytes: Long = 0,
    @SerialName("tusage_pn_int_ibytes")
    val tusagePnIntIbytes: Long = 0,
    @SerialName("tusage_pn_int_obytes")
    val tusagePnIntObytes: Long = 0,
    val guest: Boolean = false,
)
