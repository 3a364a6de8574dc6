/*
 * Serializable receipt holding forum and topic ids plus logs and packets flags.
 */
package net.welvilin.vpn.ng.report

import kotlinx.serialization.Serializable

@Serializable
data class ReportReceipt(
    val forumId: Int,
    val topicId: Int,
    val logs: Boolean,
    val packets: Boolean
)
