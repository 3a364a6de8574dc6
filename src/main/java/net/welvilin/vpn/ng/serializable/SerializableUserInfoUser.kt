/*
 * Describes a user record decoded with kotlinx.serialization, where @SerialName maps the
 * snake_case JSON keys onto camelCase properties and nested lists or objects decode through
 * SerializableSignInUserItem and SerializableVoucher.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to zero, false, an empty string or list,
 * or null. Only the three nullable fields let callers tell an absent value from a real zero or
 * blank one.
 */
@Serializable
data class SerializableUserInfoUser(
    val activated: Int = 0,
    @SerialName("alias_uid")
    val aliasUid: Int = 0,
    @SerialName("api_key")
    val apiKey: String = "",
    val items: List<SerializableSignInUserItem> = listOf(),
    val jwt: String = "",
    val lang: String = "",
    val notifications: List<String> = listOf(),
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
    val uid: Int = 0,
    val username: String = "",
    @SerialName("v4_user")
    val v4User: Int = 0,
    @SerialName("v4_user_changable")
    val v4UserChangable: String? = null,
    val voucher: SerializableVoucher? = null,
    @SerialName("tusage_pn_dom_ibytes")
    val tusagePnDomIbytes: Long = 0L,
    @SerialName("tusage_pn_dom_obytes")
    val tusagePnDomObytes: Long = 0L,
    @SerialName("tusage_pn_int_ibytes")
    val tusagePnIntIbytes: Long = 0L,
    @SerialName("tusage_pn_int_obytes")
    val tusagePnIntObytes: Long = 0L,
    val guest: Boolean = false,
)
