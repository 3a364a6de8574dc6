/*
 * Represents how a problem report submission turned out: success carrying forum and topic ids, an
 * error with a message, or a network failure.
 */
package net.welvilin.vpn.ng.ui_service

/**
 * Outcome of a problem report submission.
 */
sealed class UiServiceProblemReportSubmitResult {
    data class Success(val forumId: Int, val topicId: Int) : UiServiceProblemReportSubmitResult()
    data class Error(val message: String) : UiServiceProblemReportSubmitResult()
    data object NetworkError : UiServiceProblemReportSubmitResult()
}
