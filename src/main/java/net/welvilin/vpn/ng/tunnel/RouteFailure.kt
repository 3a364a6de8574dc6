/*
 * Names the stage where route preparation failed: measurement, sync or route.
 */
package net.welvilin.vpn.ng.tunnel

enum class RouteFailure { MEASUREMENT, SYNC, ROUTE }
