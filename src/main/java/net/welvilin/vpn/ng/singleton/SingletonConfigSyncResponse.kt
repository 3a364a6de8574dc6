package net.welvilin.vpn.ng.singleton

import kotlinx.serialization.Serializable

/**
 * Singleton 配置同步的响应。
 *
 * [status] 为必填字段；[error] 可省略，缺省为 null。
 */
@Serializable
data class SingletonConfigSyncResponse(
    val status: Int,
    val error: String? = null,
)
