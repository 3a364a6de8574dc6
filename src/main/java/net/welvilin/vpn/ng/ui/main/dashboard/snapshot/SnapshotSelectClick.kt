/*
 * Click handler that passes the snapshot to onSelect when canSelect is true and otherwise does
 * nothing.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

internal class SnapshotSelectClick(
    private val canSelect: Boolean,
    private val onSelect: (SerializableSnapshotConfig) -> Unit,
    private val snapshot: SerializableSnapshotConfig,
) : Function0<Unit> {
    override fun invoke() {
        if (canSelect) onSelect(snapshot)
    }
}
