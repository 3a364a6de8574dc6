/*
 * Flips the navigation drawer: opens it when closed, otherwise closes it.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.compose.material3.DrawerState

internal suspend fun toggleDrawer(drawerState: DrawerState) {
    if (drawerState.isClosed) drawerState.open() else drawerState.close()
}
