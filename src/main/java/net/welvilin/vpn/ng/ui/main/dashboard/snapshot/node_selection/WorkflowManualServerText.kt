package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import net.welvilin.vpn.ng.R

// Content of the text button that switches to manual server selection.
internal val WorkflowManualServerText: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.workflow_manual_server)
    )
}
