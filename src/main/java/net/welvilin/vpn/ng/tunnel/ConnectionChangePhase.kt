package net.welvilin.vpn.ng.tunnel

/**
 * 连接变更等多步操作的阶段。
 */
enum class ConnectionChangePhase {
    /** 准备中。 */
    PREPARING,
    /** 切换中。 */
    SWITCHING,
    /** 连接中。 */
    CONNECTING,
    /** 恢复中。 */
    RESTORING
}
