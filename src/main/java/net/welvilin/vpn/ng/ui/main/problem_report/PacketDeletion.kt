/*
 * Pairs a busy flag with a callback that deletes one packet capture.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import net.welvilin.vpn.ng.tunnel.PacketCaptureFile

data class PacketDeletion(
    val busy: Boolean,
    val delete: (PacketCaptureFile) -> Unit
)
