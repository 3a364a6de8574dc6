/*
 * Holds one option's value and title, an optional description that defaults to null, and an
 * enabled flag that defaults to true.
 */
package net.welvilin.vpn.ng.ui.main.dashboard.snapshot

private data class EditorChoice(
    val value: String,
    val title: String,
    val description: String? = null,
    val enabled: Boolean = true,
)
