/*
 * Shows a relay self-check report in two Compose forms. The family form reduces a
 * RelaySelfCheckReport to a summary banner and up to four capability rows. The admin form lists
 * every probe item with its duration, HTTP status and detail, followed by any per-route results.
 * Each form has a private body composable that two wrappers share: an AlertDialog, and a
 * card-shaped Surface styled with AlertDialogDefaults, which lets previews render the same content
 * inline. Both bodies pick one of three states in the same order: a running check first, then a
 * non-empty report, otherwise a prompt to start. The caller owns the report and the isChecking
 * flag; these composables only read them and pass button taps to onRetest, onDismiss and, in the
 * family dialog only, onCancelCheck.
 */
package com.quatadex.agent.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quatadex.agent.llm.CapabilityCheckStatus
import com.quatadex.agent.llm.CapabilityProbeItem
import com.quatadex.agent.llm.RelayCapability
import com.quatadex.agent.llm.RelaySelfCheckReport
import com.quatadex.agent.ui.theme.QuataDexTheme

/**
 * Test tags let UI tests find the dialogs, buttons and texts. The family and admin views use
 * separate tags, and each card form reuses the button tags of its matching dialog.
 */
const val TEST_TAG_DIALOG_FAMILY_RELAY_CHECK = "dialog_family_relay_check"
const val TEST_TAG_DIALOG_ADMIN_RELAY_CHECK = "dialog_admin_relay_check"
const val TEST_TAG_BTN_FAMILY_CLOSE = "btn_family_relay_close"
const val TEST_TAG_BTN_FAMILY_RECHECK = "btn_family_relay_recheck"
const val TEST_TAG_BTN_FAMILY_CANCEL_CHECK = "btn_family_relay_cancel"
const val TEST_TAG_BTN_ADMIN_CLOSE = "btn_admin_relay_close"
const val TEST_TAG_BTN_ADMIN_RECHECK = "btn_admin_relay_recheck"
/**
 * Joined with capability.key in AdminProbeItemRow, this gives each probe row its own tag.
 */
const val TEST_TAG_ITEM_ADMIN_CHECK_PREFIX = "admin_check_item_"
const val TEST_TAG_TEXT_ADMIN_CHECK_META = "text_admin_check_meta"
const val TEST_TAG_TEXT_FAMILY_CHECK_SUMMARY = "text_family_check_summary"

/**
 * Puts the family body in an AlertDialog; tapping outside and the confirm button both call
 * onDismiss. The confirm label changes while a check runs to say the check carries on in the
 * background, because closing the dialog only dismisses it and does not stop the check. The
 * dismiss slot shows a cancel button only when a check is running and onCancelCheck was given.
 * Otherwise it shows the retest button, disabled while checking, so the slot is never empty.
 */
@Composable
fun FamilyRelayCheckDialog(
    report: RelaySelfCheckReport?,
    isChecking: Boolean,
    onRetest: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onCancelCheck: (() -> Unit)? = null
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text("模型连接检测")
        },
        text = {
            FamilyRelayCheckBody(report = report, isChecking = isChecking)
        },
        confirmButton = {
            Button(
                onClick = onDismiss,
                modifier = Modifier.testTag(TEST_TAG_BTN_FAMILY_CLOSE)
            ) {
                Text(if (isChecking) "后台继续" else "知道了")
            }
        },
        dismissButton = {
            if (isChecking && onCancelCheck != null) {
                TextButton(
                    onClick = onCancelCheck,
                    modifier = Modifier.testTag(TEST_TAG_BTN_FAMILY_CANCEL_CHECK)
                ) {
                    Text("取消检测")
                }
            } else {
                TextButton(
                    onClick = onRetest,
                    modifier = Modifier.testTag(TEST_TAG_BTN_FAMILY_RECHECK),
                    enabled = !isChecking
                ) {
                    Text("重新检测")
                }
            }
        },
        modifier = modifier.testTag(TEST_TAG_DIALOG_FAMILY_RELAY_CHECK)
    )
}

/**
 * Caps the height at 380dp and scrolls past that, so a long report or a large font scale cannot
 * push the dialog's buttons off screen.
 */
@Composable
private fun FamilyRelayCheckBody(
    report: RelaySelfCheckReport?,
    isChecking: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 380.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // isChecking is tested first, so a report left from an earlier run is hidden while a new
        // check runs. A report whose items list is empty falls through to the prompt, the same as
        // a null report.
        when {
            isChecking -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.5.dp
                    )
                    Text(
                        text = "正在逐项测试文字对话、识图与语音是否可用，请稍候…",
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
            }
            report != null && report.items.isNotEmpty() -> {
                // The banner colour depends only on isCoreChatHealthy: the secondary container
                // when core chat works, the error container otherwise. It stays the healthy colour
                // even if vision or voice items are unsupported or failed. The text colour below
                // uses the matching on-container colour.
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = if (report.isCoreChatHealthy) {
                        MaterialTheme.colorScheme.secondaryContainer
                    } else {
                        MaterialTheme.colorScheme.errorContainer
                    },
                    shape = MaterialTheme.shapes.medium
                ) {
                    Text(
                        text = report.toFamilySummary(),
                        style = MaterialTheme.typography.titleMedium,
                        color = if (report.isCoreChatHealthy) {
                            MaterialTheme.colorScheme.onSecondaryContainer
                        } else {
                            MaterialTheme.colorScheme.onErrorContainer
                        },
                        modifier = Modifier
                            .padding(12.dp)
                            .testTag(TEST_TAG_TEXT_FAMILY_CHECK_SUMMARY)
                    )
                }
                // Only these four capabilities are shown, always in this fixed order. Items for
                // other capabilities such as USAGE or TOOLS are skipped, a capability with no item
                // gets no row, and firstOrNull means only the first of any duplicates is used.
                // With the preview report, streaming and vision show as usable, ASR and TTS show
                // as unsupported, and usage and tools are left out.
                listOf(
                    RelayCapability.STREAMING,
                    RelayCapability.VISION,
                    RelayCapability.ASR,
                    RelayCapability.TTS
                ).forEach { capability ->
                    report.items.firstOrNull { it.capability == capability }?.let { item ->
                        FamilyCapabilityStatusRow(
                            label = capability.familyLabel,
                            statusText = when (item.status) {
                                // This when has to cover every CapabilityCheckStatus value because
                                // it yields a value. Adding a status therefore needs a new branch
                                // here and in both row composables.
                                CapabilityCheckStatus.SUPPORTED -> "可正常使用"
                                CapabilityCheckStatus.UNSUPPORTED -> "当前模型通道不支持"
                                CapabilityCheckStatus.FAILED -> "暂时连接失败"
                            },
                            status = item.status
                        )
                    }
                }
                // The explanatory note appears only when core chat is healthy and
                // unsupportedCapabilities is non-empty. When core chat is unhealthy, the
                // error-coloured banner stands alone.
                if (report.isCoreChatHealthy && report.unsupportedCapabilities.isNotEmpty()) {
                    Text(
                        text = "说明：基础文字对话不受影响，不可用的语音功能已自动隐藏或关闭。",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            else -> {
                Text(
                    text = "暂无检测结果，点击下方按钮开始检测。",
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}

/** 与 [FamilyRelayCheckDialog] 相同内容的卡片形式。 */
@Composable
fun FamilyRelayCheckDialogCardContent(
    report: RelaySelfCheckReport?,
    isChecking: Boolean,
    onRetest: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Shows the same title and body inline instead of in a dialog window. It uses the
    // AlertDialogDefaults shape, container colour and tonal elevation so it matches the dialog.
    // Unlike the dialog, it always shows the retest button (disabled while checking), keeps a
    // fixed close label, and has no cancel action.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = AlertDialogDefaults.shape,
        color = AlertDialogDefaults.containerColor,
        tonalElevation = AlertDialogDefaults.TonalElevation
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "模型连接检测",
                style = MaterialTheme.typography.headlineSmall,
                color = AlertDialogDefaults.titleContentColor
            )
            FamilyRelayCheckBody(report = report, isChecking = isChecking)
            // The buttons sit at the end of the row, 8dp apart, with retest before close, the same
            // order the dialog uses for its dismiss and confirm slots.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = onRetest,
                    modifier = Modifier.testTag(TEST_TAG_BTN_FAMILY_RECHECK),
                    enabled = !isChecking
                ) {
                    Text("重新检测")
                }
                Button(
                    onClick = onDismiss,
                    modifier = Modifier.testTag(TEST_TAG_BTN_FAMILY_CLOSE)
                ) {
                    Text("知道了")
                }
            }
        }
    }
}

/**
 * The status sets the icon, tint and content description together in one Triple. The tint also
 * colours the status text, so the icon and the word always match. The content description includes
 * the label, so a screen reader on the icon alone announces both the capability and its state.
 */
@Composable
private fun FamilyCapabilityStatusRow(
    label: String,
    statusText: String,
    status: CapabilityCheckStatus
) {
    val (icon, iconTint, accessLabel) = when (status) {
        CapabilityCheckStatus.SUPPORTED ->
            Triple(Icons.Default.CheckCircle, MaterialTheme.colorScheme.primary, "$label 正常")
        CapabilityCheckStatus.UNSUPPORTED ->
            Triple(Icons.Default.Block, MaterialTheme.colorScheme.onSurfaceVariant, "$label 不支持")
        CapabilityCheckStatus.FAILED ->
            Triple(Icons.Default.ErrorOutline, MaterialTheme.colorScheme.error, "$label 失败")
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = icon,
            contentDescription = accessLabel,
            tint = iconTint,
            modifier = Modifier.size(22.dp)
        )
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) lets the label take the remaining width, which pushes the status text to the
        // end of the row.
        Text(
            text = label,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.weight(1f)
        )
        // statusText comes from the caller's own mapping, while the colour comes from status. Both
        // derive from the same item.status, so they stay consistent.
        Text(
            text = statusText,
            style = MaterialTheme.typography.bodyMedium,
            color = iconTint
        )
    }
}

/**
 * One sample report is shared by all four previews. It has six probe items covering streaming,
 * usage, tools, vision, ASR and TTS; ASR and TTS are unsupported with HTTP 404, so both views show
 * mixed states. In the admin view those two rows render subtitles starting with "HTTP 404 · ".
 */
private val previewRelayReport = RelaySelfCheckReport(
    checkedAtEpochMillis = 1_700_000_000_000L,
    relayHost = "https://relay.example.com",
    modelId = "gpt-4o",
    items = listOf(
        CapabilityProbeItem(
            capability = RelayCapability.STREAMING,
            status = CapabilityCheckStatus.SUPPORTED,
            durationMs = 145,
            detail = "收到 3 个流式文本分片"
        ),
        CapabilityProbeItem(
            capability = RelayCapability.USAGE,
            status = CapabilityCheckStatus.SUPPORTED,
            durationMs = 152,
            detail = "prompt=18, completion=4"
        ),
        CapabilityProbeItem(
            capability = RelayCapability.TOOLS,
            status = CapabilityCheckStatus.SUPPORTED,
            durationMs = 220,
            detail = "收到工具调用：ping_probe"
        ),
        CapabilityProbeItem(
            capability = RelayCapability.VISION,
            status = CapabilityCheckStatus.SUPPORTED,
            durationMs = 310,
            detail = "已接受 Base64 图片输入并返回响应"
        ),
        CapabilityProbeItem(
            capability = RelayCapability.ASR,
            status = CapabilityCheckStatus.UNSUPPORTED,
            durationMs = 95,
            httpStatus = 404,
            detail = "请求参数、格式或模型不受支持（HTTP 404）"
        ),
        CapabilityProbeItem(
            capability = RelayCapability.TTS,
            status = CapabilityCheckStatus.UNSUPPORTED,
            durationMs = 88,
            httpStatus = 404,
            detail = "请求参数、格式或模型不受支持（HTTP 404）"
        )
    )
)

/**
 * The previews render the card form, which draws the dialog content inline in the preview canvas.
 */
@Preview(name = "路线A·家庭版", showBackground = true, widthDp = 360, heightDp = 640)
@Composable
fun FamilyRelayCheckDialogStandardPreview() {
    QuataDexTheme {
        FamilyRelayCheckDialogCardContent(
            report = previewRelayReport,
            isChecking = false,
            onRetest = {},
            onDismiss = {}
        )
    }
}

/**
 * fontScale 1.5 checks that the capped, scrolling body and the status rows still fit at large text
 * sizes.
 */
@Preview(name = "路线A·家庭版·大字", showBackground = true, widthDp = 360, heightDp = 640, fontScale = 1.5f)
@Composable
fun FamilyRelayCheckDialogLargePreview() {
    QuataDexTheme {
        FamilyRelayCheckDialogCardContent(
            report = previewRelayReport,
            isChecking = false,
            onRetest = {},
            onDismiss = {}
        )
    }
}

/** 与 [AdminRelaySelfCheckDialog] 相同内容的卡片形式。 */
@Composable
fun AdminRelaySelfCheckDialogCardContent(
    report: RelaySelfCheckReport?,
    isChecking: Boolean,
    onRetest: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Inline form of the admin dialog. Close comes first and retest second, matching the dialog's
    // dismiss and confirm slots, and retest is disabled while a check runs.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = AlertDialogDefaults.shape,
        color = AlertDialogDefaults.containerColor,
        tonalElevation = AlertDialogDefaults.TonalElevation
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Text(
                text = "中转站 6 项能力自检",
                style = MaterialTheme.typography.headlineSmall,
                color = AlertDialogDefaults.titleContentColor
            )
            AdminRelaySelfCheckBody(report = report, isChecking = isChecking)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag(TEST_TAG_BTN_ADMIN_CLOSE)
                ) {
                    Text("关闭")
                }
                Button(
                    onClick = onRetest,
                    enabled = !isChecking,
                    modifier = Modifier.testTag(TEST_TAG_BTN_ADMIN_RECHECK)
                ) {
                    Text("立即重测")
                }
            }
        }
    }
}

/**
 * Here retest is the filled primary button and close is a text button, the reverse of the family
 * dialog. There is no cancel action, and retest stays disabled until the caller clears isChecking.
 */
@Composable
fun AdminRelaySelfCheckDialog(
    report: RelaySelfCheckReport?,
    isChecking: Boolean,
    onRetest: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("中转站 6 项能力自检") },
        text = {
            AdminRelaySelfCheckBody(
                report = report,
                isChecking = isChecking
            )
        },
        confirmButton = {
            Button(
                onClick = onRetest,
                enabled = !isChecking,
                modifier = Modifier.testTag(TEST_TAG_BTN_ADMIN_RECHECK)
            ) {
                Text("立即重测")
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag(TEST_TAG_BTN_ADMIN_CLOSE)
            ) {
                Text("关闭")
            }
        },
        modifier = modifier.testTag(TEST_TAG_DIALOG_ADMIN_RELAY_CHECK)
    )
}

/**
 * Allows up to 420dp before scrolling, 40dp more than the family body, because it lists every item
 * with a subtitle plus route lines.
 */
@Composable
private fun AdminRelaySelfCheckBody(
    report: RelaySelfCheckReport?,
    isChecking: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Same order as the family body: a running check hides any earlier report, and a null or
        // empty report shows the prompt.
        when {
            isChecking -> {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        strokeWidth = 2.5.dp
                    )
                    Text(
                        text = "正在依次探测 streaming、usage、tools、vision、asr、tts…",
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }
            report != null && report.items.isNotEmpty() -> {
                // A blank modelId is replaced by a not-configured placeholder, and the host
                // segment is added only when relayHost is not blank. For example, modelId "m1"
                // with a blank host gives just the model segment.
                val detailLine = buildString {
                    append("模型：").append(report.modelId.ifBlank { "未配置" })
                    if (report.relayHost.isNotBlank()) {
                        append(" · 主机：").append(report.relayHost)
                    }
                }
                Text(
                    text = detailLine,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag(TEST_TAG_TEXT_ADMIN_CHECK_META)
                )
                HorizontalDivider()
                // Every item is shown in report order with no filtering, unlike the family view.
                // Each row is followed by a divider, which, together with the divider above, puts
                // a line above and below every row.
                report.items.forEach { item ->
                    AdminProbeItemRow(item = item)
                    HorizontalDivider()
                }
                // The route section appears only when routeResults is non-empty. Each route gets
                // one line with its channel name, model and the displayName of its streaming,
                // usage, tools and vision results.
                if (report.routeResults.isNotEmpty()) {
                    Text(
                        text = "各顺位路线实测",
                        style = MaterialTheme.typography.titleSmall,
                        color = MaterialTheme.colorScheme.primary
                    )
                    report.routeResults.forEach { route ->
                        Text(
                            text = "${route.channelName} (${route.modelId})：流式=${route.streaming.displayName} · 用量=${route.usage.displayName} · 工具=${route.tools.displayName} · 识图=${route.vision.displayName}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            else -> {
                Text(
                    text = "尚未执行自检，点击「立即重测」对当前已保存的中转站与模型发起探测。",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

/**
 * The status selects the icon, icon tint and status text colour; in every branch the last two are
 * the same colour. Unsupported uses tertiary here, while the family row uses onSurfaceVariant.
 */
@Composable
private fun AdminProbeItemRow(item: CapabilityProbeItem) {
    val (icon, iconTint, statusTextColor) = when (item.status) {
        CapabilityCheckStatus.SUPPORTED ->
            Triple(Icons.Default.CheckCircle, MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.primary)
        CapabilityCheckStatus.UNSUPPORTED ->
            Triple(Icons.Default.Block, MaterialTheme.colorScheme.tertiary, MaterialTheme.colorScheme.tertiary)
        CapabilityCheckStatus.FAILED ->
            Triple(Icons.Default.ErrorOutline, MaterialTheme.colorScheme.error, MaterialTheme.colorScheme.error)
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag(TEST_TAG_ITEM_ADMIN_CHECK_PREFIX + item.capability.key),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The content description joins the admin label and the status displayName, so the
            // icon alone conveys both.
            Icon(
                imageVector = icon,
                contentDescription = "${item.capability.adminLabel} ${item.status.displayName}",
                tint = iconTint,
                modifier = Modifier.size(20.dp)
            )
            Spacer(modifier = Modifier.width(8.dp))
            Text(
                text = item.capability.adminLabel,
                style = MaterialTheme.typography.bodyLarge,
                modifier = Modifier.weight(1f)
            )
            // Shows the status name and the measured time. For example, a durationMs of 145
            // renders as the displayName followed by " · 145ms".
            Text(
                text = "${item.status.displayName} · ${item.durationMs}ms",
                style = MaterialTheme.typography.labelLarge,
                color = statusTextColor
            )
        }
        // The "HTTP n · " prefix is added only when httpStatus is non-null, and the detail
        // follows. For example, 404 with detail "x" gives "HTTP 404 · x". With no status and a
        // whitespace-only detail, trim yields an empty string and the line is skipped.
        val subtitle = buildString {
            item.httpStatus?.let { append("HTTP $it · ") }
            append(item.detail)
        }.trim()
        if (subtitle.isNotEmpty()) {
            // The 28dp start padding equals the 20dp icon plus the 8dp spacer, so the subtitle
            // lines up under the label text rather than under the icon.
            Text(
                text = subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 28.dp)
            )
        }
    }
}

/**
 * Admin previews use the same sample report, so all six items appear in report order, each with
 * its duration and subtitle.
 */
@Preview(name = "路线B·管理版", showBackground = true, widthDp = 360, heightDp = 640)
@Composable
fun AdminRelaySelfCheckDialogStandardPreview() {
    QuataDexTheme {
        AdminRelaySelfCheckDialogCardContent(
            report = previewRelayReport,
            isChecking = false,
            onRetest = {},
            onDismiss = {}
        )
    }
}

/**
 * The large-font admin preview checks the 420dp cap and the wrapping of long subtitles at 1.5x
 * text.
 */
@Preview(name = "路线B·管理版·大字", showBackground = true, widthDp = 360, heightDp = 640, fontScale = 1.5f)
@Composable
fun AdminRelaySelfCheckDialogLargePreview() {
    QuataDexTheme {
        AdminRelaySelfCheckDialogCardContent(
            report = previewRelayReport,
            isChecking = false,
            onRetest = {},
            onDismiss = {}
        )
    }
}
