/*
 * Ascending or descending direction, a two-value sort order.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot.node_selection

enum class SortOrder {
    ASCENDING,
    DESCENDING
}
