/*
 * Renders a Material 3 alert dialog for admin debugging that lists raw iLink request and response
 * log entries, with copy-all and clear actions supplied by the caller. ILinkRawLogViewerDialog
 * passes its arguments straight to ILinkRawLogViewerContent, which builds the whole dialog, so the
 * previews can call the content directly. Each entry is drawn as a header line (local time,
 * direction, endpoint, status) above its JSON text, and entries with failing statuses get error
 * colors. The code holds no state: the list, copying and clearing are all handled by the callbacks
 * and data the caller passes in.
 */
package com.quatadex.agent.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quatadex.agent.inbox.ilink.ILinkRawLogEntry
import com.quatadex.agent.ui.theme.QuataDexTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The zone is required because an Instant has no time zone, so formatting one with an hour pattern
 * throws unless a zone is attached; the device's default zone is read once, when this property is
 * initialized.
 */
private val logTimeFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())

/**
 * These tags are public so UI tests and this layout use the same strings; changing a value breaks
 * any test lookup that uses the old string.
 */
const val TEST_TAG_DIALOG_ILINK_RAW_LOGS = "dialog_admin_ilink_raw_logs"
const val TEST_TAG_BTN_COPY_ILINK_LOGS = "btn_copy_ilink_logs"
const val TEST_TAG_BTN_CLEAR_ILINK_LOGS = "btn_clear_ilink_logs"
const val TEST_TAG_LIST_ILINK_RAW_LOGS = "list_admin_ilink_raw_logs"

/** 预览用假数据：一条 getupdates 入站 + 一条 get_bot_qrcode 出站。 */
internal val previewLogEntries: List<ILinkRawLogEntry> = listOf(
    ILinkRawLogEntry(
        seq = 2,
        timestampMillis = 1_700_000_005_000L,
        direction = "IN",
        endpoint = "ilink/bot/getupdates",
        httpStatus = 200,
        sanitizedJson = """{"ret":0,"msgs":[{"message_id":"9001","context_token":"<redacted>"}]}""",
    ),
    ILinkRawLogEntry(
        seq = 1,
        timestampMillis = 1_700_000_000_000L,
        direction = "OUT",
        endpoint = "ilink/bot/get_bot_qrcode",
        httpStatus = 0,
        sanitizedJson = """{"local_token_list":[],"base_info":{"channel_version":"2.4.10"}}""",
    ),
)

/**
 * Public entry point that forwards all four arguments unchanged to ILinkRawLogViewerContent.
 */
@Composable
fun ILinkRawLogViewerDialog(
    entries: List<ILinkRawLogEntry>,
    onCopyAll: () -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    ILinkRawLogViewerContent(entries, onCopyAll, onClear, onDismiss)
}

/**
 * The confirm button and a dismiss request (a tap outside the dialog or back) both call onDismiss.
 * The title shows entries.size against a fixed 200, so two entries read "近 2/200 条"; this function
 * never trims the list to that size.
 */
@Composable
fun ILinkRawLogViewerContent(
    entries: List<ILinkRawLogEntry>,
    onCopyAll: () -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { Button(onClick = onDismiss) { Text("关闭") } },
        modifier = Modifier.testTag(TEST_TAG_DIALOG_ILINK_RAW_LOGS),
        title = { Text("收件箱运维 · iLink 原始调试日志（近 ${entries.size}/200 条）") },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "所有 JSON 已自动脱敏（bot_token / context_token / aes_key / 密钥 / 手机号），仅用于联调排障。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // FlowRow moves the second button to a new row when the width is too narrow, as in
                // the 320dp, double-font-size preview.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Copy and clear are both disabled on an empty list, so the callbacks are
                    // never invoked with nothing to act on.
                    OutlinedButton(
                        onClick = onCopyAll,
                        enabled = entries.isNotEmpty(),
                        modifier = Modifier.testTag(TEST_TAG_BTN_COPY_ILINK_LOGS),
                    ) { Text("复制全部") }
                    OutlinedButton(
                        onClick = onClear,
                        enabled = entries.isNotEmpty(),
                        modifier = Modifier.testTag(TEST_TAG_BTN_CLEAR_ILINK_LOGS),
                    ) { Text("清空") }
                }
                // With no entries a help text replaces the LazyColumn, so the list test tag is
                // absent in that state.
                if (entries.isEmpty()) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = MaterialTheme.shapes.small,
                        color = MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text(
                            text = "暂无 iLink 调试记录。\n\n流程：① 填 iLink Bot Token 或扫码完成登录；② 点「轮询三通道」/「自愈三通道网关」/「长轮询」之一；③ 重新打开本页即可看到请求与响应（网络/服务错误时有日志，解析成功时也有日志）。\n\n只点「测试当前连接」只会调 getconfig 验证 token，不写入轮询日志。",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.padding(12.dp),
                            textAlign = TextAlign.Start,
                        )
                    }
                } else {
                    // The 180–360dp height bound makes a long log scroll inside the dialog instead
                    // of stretching it past the screen.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 180.dp, max = 360.dp)
                            .testTag(TEST_TAG_LIST_ILINK_RAW_LOGS),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Items are keyed by seq, so seq must be unique within entries because
                        // LazyColumn throws on duplicate keys; entries are shown in the order
                        // given, so the preview data appears as seq 2 before seq 1.
                        items(entries, key = { it.seq }) { entry ->
                            val isError = entry.httpStatus >= 400 || entry.httpStatus < 0
                            Surface(
                                modifier = Modifier.fillMaxWidth(),
                                shape = MaterialTheme.shapes.small,
                                color = if (isError) MaterialTheme.colorScheme.errorContainer
                                else MaterialTheme.colorScheme.surfaceVariant,
                            ) {
                                Column(Modifier.padding(10.dp)) {
                                    // Only a positive status gets a label, so 200 shows "HTTP
                                    // 200", while 0 or -1 shows nothing, even though -1 is still
                                    // drawn in the error color.
                                    val statusText =
                                        if (entry.httpStatus > 0) "HTTP ${entry.httpStatus}" else ""
                                    val statusColor = if (isError) {
                                        MaterialTheme.colorScheme.error
                                    } else {
                                        MaterialTheme.colorScheme.primary
                                    }
                                    // For the incoming preview entry this reads the local time,
                                    // then "IN  ilink/bot/getupdates  HTTP 200", with two spaces
                                    // between each part.
                                    Text(
                                        text = formatLogTime(entry.timestampMillis) +
                                            "  ${entry.direction}  ${entry.endpoint}  $statusText",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = statusColor,
                                    )
                                    // The JSON is shown exactly as stored, in a monospace font,
                                    // without reformatting.
                                    Text(
                                        text = entry.sanitizedJson,
                                        style = MaterialTheme.typography.bodySmall,
                                        fontFamily = FontFamily.Monospace,
                                        modifier = Modifier.padding(top = 4.dp),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        },
    )
}

/**
 * Any exception thrown while converting or formatting the timestamp is replaced with a
 * placeholder, so a single bad entry cannot break the list's rendering.
 */
private fun formatLogTime(timestampMillis: Long): String = try {
    logTimeFormatter.format(Instant.ofEpochMilli(timestampMillis))
} catch (_: Throwable) {
    "--:--:--"
}

/**
 * This preview and the one below show the same two entries, once at 360x640 and once at 320x480
 * with a font scale of 2, to check that the long title and the button row wrap correctly.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 640, name = "ILinkRawLogs 标准")
@Composable
fun ILinkRawLogViewerStandardPreview() {
    QuataDexTheme {
        ILinkRawLogViewerContent(
            entries = previewLogEntries,
            onCopyAll = {},
            onClear = {},
            onDismiss = {},
        )
    }
}

@Preview(showBackground = true, widthDp = 320, heightDp = 480, fontScale = 2f, name = "ILinkRawLogs 大字体")
@Composable
fun ILinkRawLogViewerLargeFontPreview() {
    QuataDexTheme {
        ILinkRawLogViewerContent(
            entries = previewLogEntries,
            onCopyAll = {},
            onClear = {},
            onDismiss = {},
        )
    }
}
