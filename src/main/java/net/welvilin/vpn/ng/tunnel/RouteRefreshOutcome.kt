/*
 * Result of a route refresh: none, the same servers, or new servers.
 */
package net.welvilin.vpn.ng.tunnel

enum class RouteRefreshOutcome { NONE, SAME_SERVERS, NEW_SERVERS }
