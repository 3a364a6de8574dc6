/*
 * Holds the resolved country code, localized country name and search text for one destination.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

internal data class DestinationLabel(
    val countryCode: String?,
    val countryName: String,
    val searchText: String,
)
