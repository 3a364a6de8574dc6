/*
 * Forwards each result delivered to this ResultReceiver to the supplied callback, which runs on
 * the given Handler's thread.
 */
package net.welvilin.vpn.ng.tunnel_service

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class WelvilinTunnelResultReceiver(
    handler: Handler,
    private val onReceive: (resultCode: Int, resultData: Bundle?) -> Unit
) : ResultReceiver(handler) {

    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        onReceive(resultCode, resultData)
    }
}
