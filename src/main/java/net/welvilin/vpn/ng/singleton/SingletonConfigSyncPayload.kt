package net.welvilin.vpn.ng.singleton

import kotlinx.serialization.Serializable
import net.welvilin.vpn.ng.serializable.SerializableAppConfig
import net.welvilin.vpn.ng.serializable.SerializableRttSettings
import net.welvilin.vpn.ng.serializable.SerializableSnapshot
import net.welvilin.vpn.ng.serializable.SerializableUserInfo

/**
 * Singleton 配置同步载荷。
 *
 * @param appConfig app 配置
 * @param snapshot 客户端 snapshot
 * @param rttSettings RTT 配置
 * @param userInfo 当前用户信息，可为 null（字段仍须出现在序列化数据中）
 */
@Serializable
data class SingletonConfigSyncPayload(
    val appConfig: SerializableAppConfig,
    val snapshot: SerializableSnapshot,
    val rttSettings: SerializableRttSettings,
    val userInfo: SerializableUserInfo?,
)
