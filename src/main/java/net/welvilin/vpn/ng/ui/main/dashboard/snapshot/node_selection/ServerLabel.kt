/*
 * Holds a server's name together with its resolved country and search text.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

data class ServerLabel(
    val name: String,
    val countryCode: String?,
    val countryName: String,
    val searchText: String,
)
