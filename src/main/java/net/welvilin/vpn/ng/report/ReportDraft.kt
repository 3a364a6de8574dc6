package net.welvilin.vpn.ng.report

import kotlinx.serialization.Serializable

/**
 * What the user has written so far, kept per account. captureTime is the modifiedAt of the capture
 * last selected, so the same capture is not selected again after the user unticks it.
 */
@Serializable
data class ReportDraft(
    val account: String = "",
    val description: String = "",
    val attachLogs: Boolean = true,
    val attachPackets: Boolean = false,
    val captureTime: Long? = null,
) {
    /**
     * A report needs a description or an attached capture, as the submit button requires.
     */
    fun canSend(hasPacket: Boolean): Boolean = description.isNotBlank() || (attachPackets && hasPacket)

    /**
     * The first non-blank line of the description, or the fallback when there is none.
     */
    fun subject(fallback: String): String =
        description.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() } ?: fallback
}
