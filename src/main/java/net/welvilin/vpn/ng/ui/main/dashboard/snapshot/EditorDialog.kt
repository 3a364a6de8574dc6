/*
 * Lists four dialog kinds as fixed constants: name, mode, protocol and MTU.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

private enum class EditorDialog {
    NAME,
    MODE,
    PROTOCOL,
    MTU,
}
