/*
 * Holds the report title, the description and which attachments to include.
 */
package net.welvilin.vpn.ng.report

data class PreparedReport(
    val title: String,
    val description: String,
    val attachLogs: Boolean,
    val attachPackets: Boolean,
)
