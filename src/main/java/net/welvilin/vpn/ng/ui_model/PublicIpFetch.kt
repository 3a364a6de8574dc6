/*
 * Fetches the public IP by delegating to the given API client.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.publicip.PublicIpApi
import net.welvilin.vpn.ng.publicip.PublicIpResult

suspend fun fetchPublicIp(api: PublicIpApi): PublicIpResult {
    return api.fetch()
}
