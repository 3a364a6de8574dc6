package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import net.welvilin.vpn.ng.serializable.SerializableStaticNodeInfo

/**
 * [choose]에 [server]를 넘기는 단순 액션.
 *
 * @property choose 노드 선택 콜백.
 * @property server 선택할 노드 정보.
 */
internal class ServerChooseAction(
    private val choose: (SerializableStaticNodeInfo) -> Unit,
    private val server: SerializableStaticNodeInfo,
) : () -> Unit {
    /**
     * Every call passes the same server captured at construction to choose.
     */
    override fun invoke() = choose(server)
}
