/*
 * Adds capturePending, which is true while capture is armed or active.
 */
@file:JvmName("PacketCaptureInfoKt")

package net.welvilin.vpn.ng.tunnel

internal val TunnelStatus.capturePending get() = packetCapture != PacketCapture.OFF
