package net.welvilin.vpn.ng.tunnel

internal enum class RouteFailure { MEASUREMENT, SYNC, ROUTE }
