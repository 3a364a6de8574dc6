/*
 * Adapts ResultReceiver to a lambda, passing each result code and bundle to onReceive, dispatched
 * through the given handler.
 */
package net.welvilin.vpn.ng.tunnel

import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver

class TunnelResultReceiver(handler: Handler, private val onReceive: (Int, Bundle?) -> Unit) : ResultReceiver(handler) {
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        onReceive(resultCode, resultData)
    }
}
