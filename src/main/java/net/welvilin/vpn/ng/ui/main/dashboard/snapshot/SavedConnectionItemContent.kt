/*
 * Renders one saved-connection row of a lazy list, chosen by index. The row reads the config at
 * that index and works out whether it is the active one and whether it is locked. It then places a
 * SavedConnectionCardContent inside an outlined card styled by those flags. The menu and delete
 * targets live in MutableState ids owned by the caller, so each row reads and writes the same two
 * state holders.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import net.welvilin.vpn.ng.serializable.SerializableSnapshotConfig
import net.welvilin.vpn.ng.serializable.isPbeNode
import net.welvilin.vpn.ng.serializable.requiresPaidAccess

class SavedConnectionItemContent(
    private val items: List<SerializableSnapshotConfig>,
    private val activeId: String?,
    private val pbeOnly: Boolean,
    private val editable: Boolean,
    private val accent: Color,
    private val onSelect: (SerializableSnapshotConfig) -> Unit,
    private val menuIdState: MutableState<String?>,
    private val connectionActive: Boolean,
    private val onEdit: (SerializableSnapshotConfig) -> Unit,
    private val deleteIdState: MutableState<String?>,
    private val onConnect: (SerializableSnapshotConfig) -> Unit
) {
    @Composable
    public operator fun LazyItemScope.invoke(index: Int) {
        // The index must be below items.size, or the list lookup throws.
        val config: SerializableSnapshotConfig = (items)[index]
        // The active row is found by comparing ids, not object identity.
        val active: Boolean = config.id == activeId
        // In PBE-only mode, paid-access or non-PBE configurations are locked
        val isLocked: Boolean = pbeOnly && (config.nodeMode.requiresPaidAccess || !config.selectedPrimaryServer.isPbeNode())
        // For example, with pbeOnly true and a paid-access node mode, isLocked is true, so the row
        // is not clickable even when editable is true.
        val rowClick: Boolean = editable && !isLocked
        OutlinedCard(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.outlinedCardColors(containerColor = if (active) accent.copy(alpha = 0.07f) else MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, if (active) accent else MaterialTheme.colorScheme.outlineVariant)
        ) {
            // The locked flag is passed separately as unavailable, so the card can show a locked
            // state apart from whether it can be selected.
            with(
                SavedConnectionCardContent(
                    snapshot = config,
                    selected = active,
                    canSelect = rowClick,
                    onSelect = onSelect,
                    accent = accent,
                    editable = editable,
                    menuId = menuIdState,
                    connectionActive = connectionActive,
                    onEdit = onEdit,
                    deleteId = deleteIdState,
                    onConnect = onConnect,
                    unavailable = isLocked
                )
            ) { Content() }
        }
    }
}
