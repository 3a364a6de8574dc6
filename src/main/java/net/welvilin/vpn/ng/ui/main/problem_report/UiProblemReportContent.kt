/*
 * Renders a problem-report form in Compose: a scrolling body with a description field, a
 * log-attachment toggle, an optional capture-result card, capture controls and a failure notice,
 * above a submit area pinned at the bottom. The main composable derives hasFile, packetSelected
 * and canSubmit from the tunnel status, capture info and input flags, then hands them to child
 * composables. It keeps no form state of its own: values come in as parameters and every user
 * action goes out through a callback, so the caller owns all state. When a failure arrives, an
 * effect hides the keyboard and scrolls to the end of the form. ReportAttachmentRow is a
 * full-width checkbox row whose whole area toggles.
 */
package net.welvilin.vpn.ng.ui.main.problem_report

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.withFrameNanos
import kotlin.text.isNotBlank
import net.welvilin.vpn.ng.R
import net.welvilin.vpn.ng.report.ReportFailure
import net.welvilin.vpn.ng.tunnel.PacketCapture
import net.welvilin.vpn.ng.tunnel.PacketCaptureInfo
import net.welvilin.vpn.ng.tunnel.TunnelPhase
import net.welvilin.vpn.ng.tunnel.TunnelStatus
import net.welvilin.vpn.ng.tunnel.capturePending

/**
 * 문제 신고 폼 본문을 렌더링한다.
 *
 * 주입된 status/capture/failure/uploading 상태에 따라 기본 폼, 캡처 결과 카드, 캡처 대기 안내,
 * 제출 실패 안내를 분기 표시하고, 모든 사용자 액션은 콜백으로 위임한다.
 */
// 연결 상태와 입력 값을 결합해 제출 가능 상태와 피드백을 계산한다.
@Composable
fun UiProblemReportContent(
    description: String,
    attachLogs: Boolean,
    attachPacketDump: Boolean,
    status: TunnelStatus,
    capture: PacketCaptureInfo,
    submitting: Boolean,
    onDescriptionChange: (String) -> Unit,
    onAttachLogsChange: (Boolean) -> Unit,
    onAttachPacketDumpChange: (Boolean) -> Unit,
    onOpenCapture: () -> Unit,
    // 작성된 신고 내용을 전송한다.
    onSubmit: () -> Unit,
    modifier: Modifier = Modifier,
    onCaptureDismiss: () -> Unit = {},
    // 진행 중인 패킷 캡처를 끝내거나 취소한다.
    onFinishCapture: () -> Unit = {},
    onFailureDismiss: () -> Unit = {},
    progress: Float? = null,
    failure: ReportFailure? = null,
    uploading: Boolean = false,
) {
    // A capture file only counts once no capture is pending. For example, if a file exists but
    // capturePending is true, hasFile is false, so the capture card is hidden and packetSelected
    // stays false.
    val hasFile = capture.file != null && !status.capturePending
    val packetSelected = hasFile && attachPacketDump
    // Submitting needs no submit or upload in progress, no pending capture, and either non-blank
    // text or a selected packet dump. For example, a description of "   " with a finished file and
    // attachPacketDump true gives true; the same text with no file gives false, because whitespace
    // is blank.
    val canSubmit = !submitting && !uploading && !status.capturePending &&
        (description.isNotBlank() || packetSelected)
    // Dark mode is read from the surface colour's luminance, not from a system flag. Below 0.5 the
    // light accent is chosen so it contrasts with a dark surface.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val accent = colorResource(if (isDark) R.color.welvilin_light else R.color.welvilin_dark)
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scrollState = rememberScrollState()
    // 실패가 생기면 키보드를 닫고 폼 끝까지 스크롤해 실패 안내를 보여 준다.
    LaunchedEffect(failure) {
        // The effect restarts whenever failure changes. Clearing it to null does nothing, so the
        // scroll position is left where it is.
        if (failure == null) return@LaunchedEffect
        keyboardController?.hide()
        focusManager.clearFocus()
        // Suspending until the next frame means maxValue is read after the form has been laid out
        // again with the failure panel and the new keyboard state. Reading it earlier could stop
        // the scroll short of the panel.
        withFrameNanos {}
        scrollState.animateScrollTo(scrollState.maxValue)
    }
    // imePadding on the outer column lifts both the scrolling body and the pinned submit area
    // above the soft keyboard.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        val colors = OutlinedTextFieldDefaults.colors(
            cursorColor = accent,
            focusedBorderColor = accent,
            focusedLabelColor = accent,
        )
        // weight(1f) gives the scrolling body all the height the submit Surface does not use, so
        // the submit area stays visible below it.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(16.dp)
                .testTag("report-form"),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // When a packet dump is selected, both the help text and the field label switch to
            // wording that marks the description as optional, matching the canSubmit rule.
            Text(
                text = stringResource(
                    if (packetSelected) R.string.report_packet_only_help else R.string.report_write_help,
                ),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Editing is blocked only while submitting. Unlike the capture buttons, the field
            // stays editable during an upload.
            OutlinedTextField(
                value = description,
                onValueChange = onDescriptionChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("report-description"),
                enabled = !submitting,
                label = { Text(stringResource(if (packetSelected) R.string.report_description_optional else R.string.problem_description)) },
                placeholder = { Text(stringResource(R.string.problem_description_support_options)) },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                minLines = 4,
                maxLines = 10,
                colors = colors,
            )
            // The draft-saved note shows when there is no failure and for every failure except
            // STORAGE.
            if (failure != ReportFailure.STORAGE) {
                Text(
                    text = stringResource(R.string.report_draft_saved),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Like the description field, the logs toggle is disabled only while submitting.
            ReportAttachmentRow(
                label = stringResource(R.string.attach_logs),
                checked = attachLogs,
                enabled = !submitting,
                onCheckedChange = onAttachLogsChange,
                modifier = Modifier.testTag("report-logs"),
            )
            if (hasFile) {
                // 패킷 캡처 결과와 첨부 여부를 별도 카드로 보여 준다.
                OutlinedCard(
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // The uploading flag is passed as busy, and deleting the capture is routed to
                    // onCaptureDismiss.
                    UiProblemReportCaptureCard(
                        capture = capture,
                        attachPacketDump = attachPacketDump,
                        submitting = submitting,
                        busy = uploading,
                        onAttachPacketDumpChange = onAttachPacketDumpChange,
                        onDeleteCapture = onCaptureDismiss,
                    )
                }
            }
            // A pending capture also blocks submission through canSubmit and hides the capture
            // card, so this notice and button are the only capture controls shown.
            if (status.capturePending) {
                Text(
                    text = stringResource(R.string.capture_finish_first),
                    modifier = Modifier.testTag("report-capture-pending"),
                    color = accent,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Finishing is refused during an upload or a submission, and while the tunnel is
                // CONNECTING or DISCONNECTING.
                val canFinishCapture = !uploading &&
                    !submitting &&
                    status.phase != TunnelPhase.CONNECTING &&
                    status.phase != TunnelPhase.DISCONNECTING
                OutlinedButton(
                    onClick = onFinishCapture,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("report-finish-capture"),
                    enabled = canFinishCapture,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = accent),
                ) {
                    // ARMED shows the cancel label and any other state shows finish, but both
                    // labels call the same onFinishCapture.
                    Text(stringResource(
                        if (status.packetCapture == PacketCapture.ARMED) R.string.capture_cancel
                        else R.string.capture_finish,
                    ))
                }
            }
            // Opening capture stays available even while a capture is pending; only submit and
            // upload activity disable it.
            val canOpenCapture = !submitting && !uploading
            OutlinedButton(
                onClick = onOpenCapture,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .testTag("report-diagnostics"),
                enabled = canOpenCapture,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = accent),
            ) {
                // This checks capture.file, not hasFile. A file that exists while a capture is
                // pending therefore still shows capture_open.
                Text(stringResource(
                    if (!status.capturePending && capture.file == null) R.string.capture_entry
                    else R.string.capture_open,
                ))
            }
            if (failure != null) {
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("report-failure"),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.errorContainer,
                ) {
                    // onFailureDismiss is handed over as onMyRequests.
                    UiProblemReportFailure(
                        failure = failure,
                        onMyRequests = onFailureDismiss,
                    )
                }
            }
            // This is the same condition that picks the capture_entry label above, so the hint
            // appears only before any capture exists.
            if (capture.file == null && !status.capturePending) {
                Text(
                    text = stringResource(R.string.capture_entry_help),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Text(
                text = stringResource(R.string.problem_report_info),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Surface(
            shadowElevation = 3.dp,
        ) {
            // The submit area sits outside the scrolling column. It receives the canSubmit and
            // packetSelected values computed at the top, along with the keyboard controller and
            // focus manager.
            UiProblemReportSubmitColumn(
                submitting = submitting,
                progress = progress,
                canSubmit = canSubmit,
                status = status,
                busy = uploading,
                accent = accent,
                dark = isDark,
                controller = keyboardController,
                focus = focusManager,
                onSubmit = onSubmit,
                failure = failure,
                packetSelected = packetSelected,
            )
        }
    }
}

/**
 * Shows one attachment option as a row at least 48dp tall, where a tap anywhere on the row flips
 * the checkbox. The new value is reported through onCheckedChange and only while enabled.
 */
@Composable
internal fun ReportAttachmentRow(
    label: String,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    // This repeats the accent rule from UiProblemReportContent, so the checkbox colour matches the
    // form's other accent elements.
    val isDark = MaterialTheme.colorScheme.surface.luminance() < 0.5f
    val accent = colorResource(if (isDark) R.color.welvilin_light else R.color.welvilin_dark)
    // The whole row carries the toggle semantics with Role.Checkbox. The enabled check inside
    // onValueChange repeats the guard that toggleable already applies.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Checkbox,
                onValueChange = { if (enabled) onCheckedChange(it) },
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Passing null for onCheckedChange makes the checkbox display-only. Every tap is handled
        // once, by the row's toggleable.
        Checkbox(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = CheckboxDefaults.colors(checkedColor = accent),
        )
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
