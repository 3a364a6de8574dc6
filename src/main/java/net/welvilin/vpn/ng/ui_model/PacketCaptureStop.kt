/*
 * Callable object that, on each invocation, calls packetCaptureStop on the held wrapper.
 */
package net.welvilin.vpn.ng.ui_model

import net.welvilin.vpn.ng.JniWrapper

internal class PacketCaptureStop(
    private val jni: JniWrapper,
) : () -> Unit {
    override fun invoke() {
        jni.packetCaptureStop()
    }
}
