/*
 * Lists the two fields a list can be sorted by.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

internal enum class SortField { LOCATION, RTT }
