package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

/** 클릭 시 [snapshot] 을 인자로 [onConnect] 를 호출한다. */
private class SnapshotConnectClick(
    private val onConnect: (SerializableSnapshotConfig) -> Unit,
    private val snapshot: SerializableSnapshotConfig,
) : () -> Unit {
    /**
     * The snapshot is fixed when this object is built, so every click passes that same config.
     */
    override fun invoke() = onConnect(snapshot)
}
