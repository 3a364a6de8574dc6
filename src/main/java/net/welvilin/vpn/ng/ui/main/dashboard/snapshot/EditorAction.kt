/*
 * Enumerates seven editor actions, from saving to setting the MTU, as a fixed set of constants.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

enum class EditorAction {
    SAVE,
    MODE,
    PRIMARY,
    SECONDARY,
    DESTINATION,
    APPS,
    MTU,
}
