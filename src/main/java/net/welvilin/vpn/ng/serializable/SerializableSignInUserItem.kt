/*
 * Data holder for one item (name, price, currency, icon path, remaining days and hours) read
 * through kotlinx.serialization.
 */
package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the snake_case keys to these properties; absent keys keep the zero or empty
 * defaults.
 */
@Serializable
data class SerializableSignInUserItem(
    val active: Int = 0,
    val currency: String = "",
    @SerialName("icon_path")
    val iconPath: String = "",
    val iid: Int = 0,
    val name: String = "",
    val price: Double = 0.0,
    @SerialName("remain_days")
    val remainDays: Int = 0,
    @SerialName("remain_hours")
    val remainHours: Int = 0,
    @SerialName("tdiff")
    val tDiff: Int = 0
)
