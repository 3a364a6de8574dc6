/*
 * Holds a resolved public address with its route classification and optional location.
 */
package net.welvilin.vpn.ng.publicip

data class PublicIpResult(
    val address: String,
    val route: PublicIpRoute,
    val location: String? = null,
)
