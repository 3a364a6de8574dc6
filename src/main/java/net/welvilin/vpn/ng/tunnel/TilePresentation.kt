/*
 * Holds a state and a subtitle value, both plain integers.
 */
package net.welvilin.vpn.ng.tunnel

internal data class TilePresentation(
    val state: Int,
    val subtitle: Int,
)
