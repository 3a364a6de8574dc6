/*
 * Click handler that stores this snapshot's id in menuId; since menuId holds a single id, this
 * replaces any other open menu.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.runtime.MutableState
import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig

internal class MenuOpenClick(
    private val snapshot: SerializableSnapshotConfig,
    private val menuId: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        menuId.value = snapshot.id
    }
}
