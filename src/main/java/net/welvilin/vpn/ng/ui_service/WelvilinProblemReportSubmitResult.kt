/*
 * Outcomes of a problem report submission: forum and topic IDs, an error message, or a network
 * failure.
 */
package net.welvilin.vpn.ng.ui_service

sealed class WelvilinProblemReportSubmitResult {
    data class Success(val forumId: Int, val topicId: Int) : WelvilinProblemReportSubmitResult()
    data class Error(val message: String) : WelvilinProblemReportSubmitResult()
    object NetworkError : WelvilinProblemReportSubmitResult()
}
