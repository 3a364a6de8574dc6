/*
 * Serializable saved report holding a draft, an inFlight flag that defaults to false, and an
 * optional receipt.
 */
package net.welvilin.vpn.ng.report

import kotlinx.serialization.Serializable

@Serializable
data class StoredReport(
    val draft: ReportDraft,
    val inFlight: Boolean = false,
    val receipt: ReportReceipt? = null
)
