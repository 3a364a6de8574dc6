/*
 * Progress of an RTT measurement, whether it is complete, and whether any result is usable.
 */
package net.welvilin.vpn.ng.tunnel

data class RttMeasurement(
    val checked: Int = 0,
    val total: Int = 0,
    val complete: Boolean = false,
    val hasUsableResults: Boolean = false,
)
