/*
 * Three capture states, and any state other than OFF counts as a pending capture.
 */
package net.welvilin.vpn.ng.tunnel

enum class PacketCapture { OFF, ARMED, ACTIVE }
