/*
 * Maps each main-screen destination to the string resource used as its title, and turns a route
 * string back into a destination by matching the part before any query against the enum constant
 * names.
 */
package net.welvilin.vpn.ng.ui.main

import androidx.annotation.StringRes
import net.welvilin.vpn.ng.R

/**
 * Several destinations share one title resource, so a title does not identify a destination
 * uniquely.
 */
enum class UiMainScreenRoute(@StringRes val title: Int) {
    Account(R.string.account_title),
    Credits(R.string.credits_title),
    ConnectionSetup(R.string.workflow_setup_title),
    ConnectionNode(R.string.nodes_title),
    ConnectionApps(R.string.connection_apps),
    ConnectionDestination(R.string.editor_destination),
    ConnectionDetails(R.string.connection_more_settings),
    Dashboard(R.string.dashboard_title),
    DashboardSnapshotNewOrEdit(R.string.snapshot_new_or_edit_title),
    DashboardSnapshotAppSelection(R.string.app_selection_title),
    DashboardSnapshotNodeSelectionCombination(R.string.node_selection_title),
    DashboardSnapshotSelection(R.string.snapshot_selection_title),
    DashboardSnapshotNodeSelectionOne(R.string.node_selection_one_title),
    DashboardSnapshotNodeSelectionDestinationHint(R.string.editor_destination),
    DashboardSnapshotNodeSelectionPathCalculation(R.string.path_calculation_title),
    Help(R.string.help_title),
    Nodes(R.string.nodes_title),
    ReportProblem(R.string.drawer_report_problem),
    Diagnostics(R.string.diagnostic_title),
    PacketCapture(net.welvilin.vpn.ng.R.string.packet_capture_title),
    Settings(R.string.settings_title),
    SettingsRtt(R.string.settings_rtt_title),
    SettingsRestoreBackup(net.welvilin.vpn.ng.R.string.restore_backup_title),
    ;

    companion object {
        fun fromRoute(route: String?): UiMainScreenRoute {
            // A null route yields Dashboard; otherwise everything from the first "?" on is
            // dropped, so "SettingsRtt?x=1" gives the key "SettingsRtt".
            val key = route?.substringBefore("?") ?: return Dashboard
            // The match is exact and case-sensitive, so "settings" or an empty key throws instead
            // of falling back to a default.
            return values().find { it.name == key }
                ?: throw IllegalArgumentException("Route $route is not recognized.")
        }
    }
}
