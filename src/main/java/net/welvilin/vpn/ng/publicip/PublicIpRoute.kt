package net.welvilin.vpn.ng.publicip

/**
 * UNKNOWN is kept apart from OTHER, so an undetermined route is not reported as non-Welvilin.
 */
enum class PublicIpRoute {
    WELVILIN,
    OTHER,
    UNKNOWN,
}
