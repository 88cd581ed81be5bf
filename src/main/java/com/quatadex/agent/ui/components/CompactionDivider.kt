/*
 * Renders a full-width row that marks where earlier chat messages were replaced by a summary. Two
 * thin dividers flank a centered label, and the label gets the compaction time appended only when
 * a positive timestamp is passed. The cutoff message id is used only in the test tag, which is
 * built from the shared prefix constant. Time formatting goes through a private helper, and two
 * previews show the label with and without a time.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quatadex.agent.ui.theme.QuataDexTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Tests build the tag by appending the cutoff id to this prefix, so id 12345 gives
 * "compaction_divider_12345".
 */
const val TEST_TAG_COMPACTION_DIVIDER_PREFIX = "compaction_divider_"

/**
 * 压缩分界线 — 在消息流里标记"之前的对话已被摘要化"。
 *
 * @param cutoffMsgId 作为 testTag 后缀，便于自动化测试精确定位
 * @param createdAt 压缩产生时间（毫秒时间戳）。大于 0 时显示为 MM-dd HH:mm
 */
@Composable
fun CompactionDivider(
    cutoffMsgId: Long,
    createdAt: Long,
    modifier: Modifier = Modifier
) {
    // A createdAt of zero or below counts as no time and drops the suffix, which the standard
    // preview relies on by passing 0.
    val timeText = if (createdAt > 0) {
        "更早的对话已整理成摘要 · ${formatCompactionTime(createdAt)}"
    } else {
        "更早的对话已整理成摘要"
    }

    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .testTag("$TEST_TAG_COMPACTION_DIVIDER_PREFIX$cutoffMsgId"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
        // The sides weigh 1 each and the label 3 with fill=false, so the label takes at most three
        // fifths of the width and the lines absorb whatever it leaves.
        Text(
            text = timeText,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            modifier = Modifier.weight(3f, fill = false)
        )
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            thickness = 0.5.dp,
            color = MaterialTheme.colorScheme.outlineVariant
        )
    }
}

/**
 * Builds a fresh formatter on each call, so no formatter instance is shared between calls.
 */
private fun formatCompactionTime(epochMillis: Long): String {
    // 只显示 MM-dd HH:mm，固定按 Asia/Shanghai 时区格式化
    val fmt = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).apply {
        timeZone = TimeZone.getTimeZone("Asia/Shanghai")
    }
    return fmt.format(Date(epochMillis))
}

@Preview
@Composable
fun CompactionDividerStandardPreview() {
    QuataDexTheme {
        CompactionDivider(
            cutoffMsgId = 12345L,
            createdAt = 0L  // 不展示具体时间
        )
    }
}

@Preview
@Composable
fun CompactionDividerLargeFontPreview() {
    QuataDexTheme {
        // A positive timestamp here makes the label include the formatted time suffix.
        CompactionDivider(
            cutoffMsgId = 12345L,
            createdAt = 1761000000000L
        )
    }
}
