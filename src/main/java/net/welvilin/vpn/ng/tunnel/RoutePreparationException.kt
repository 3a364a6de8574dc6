/*
 * An IOException that carries the RouteFailure stage and includes it in its message.
 */
package net.welvilin.vpn.ng.tunnel

import java.io.IOException

internal class RoutePreparationException(
    val reason: RouteFailure,
) : IOException("Route preparation failed: $reason")
