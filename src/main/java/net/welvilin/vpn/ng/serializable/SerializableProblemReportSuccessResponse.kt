package net.welvilin.vpn.ng.serializable

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
{"status": 1, "forum_id": 2, "topic_id": 25}
 */
@Serializable
data class SerializableProblemReportSuccessResponse (
    val status: Int,
    @SerialName("forum_id")
    val forumId: Int,
    @SerialName("topic_id")
    val topicId: Int
)
