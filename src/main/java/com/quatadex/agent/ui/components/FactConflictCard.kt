/*
 * Draws two Compose pieces: a card that asks the user to settle a conflict between a stored fact
 * value and a newly proposed one, and a dismissible banner warning that a reply may not have been
 * saved. The card takes a FactConflictUiItem and reports the user's choice only as the item's id,
 * through one of two callbacks. The caller therefore owns all state and decides what accepting or
 * keeping a value means. Test tags are built from shared prefixes plus that id, so UI tests can
 * find one card and its buttons. A key-to-label helper and four previews complete the file.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quatadex.agent.memory.MissedMemorySaveSignal
import com.quatadex.agent.ui.theme.QuataDexTheme

/**
 * Sample item used by the card previews. Its existingValueText is not blank, so the card shows the
 * old-versus-new comparison rather than the question about writing to the profile.
 */
private val previewConflictItem = FactConflictUiItem(
    id = 7L,
    factKey = "quoted_total",
    factLabel = "已报总价",
    existingValueText = "18.5 万",
    proposedValueText = "19.2 万",
    sourceRef = "微信导入会话 #20261128_01",
)

const val TEST_TAG_FACT_CONFLICT_SECTION: String = "fact_conflict_section"

/**
 * The card's tag is this prefix followed by item.id, so id 7 gives "fact_conflict_card_7". The
 * accept and reject prefixes below are combined with the id in the same way.
 */
const val TEST_TAG_FACT_CONFLICT_CARD_PREFIX: String = "fact_conflict_card_"

const val TEST_TAG_BTN_ACCEPT_CONFLICT_PREFIX: String = "btn_accept_conflict_"

const val TEST_TAG_BTN_REJECT_CONFLICT_PREFIX: String = "btn_reject_conflict_"

const val TEST_TAG_BANNER_MISSED_MEMORY_SAVE: String = "banner_missed_memory_save"

const val TEST_TAG_BTN_DISMISS_MISSED_MEMORY: String = "btn_dismiss_missed_memory"

/**
 * The key is trimmed and lowercased before matching, so " Area " and "AREA" both map to the area
 * label, and "duration_days" and "duration" share one label. Any other key is returned exactly as
 * passed in, with its original spacing and case.
 */
fun formatFactKeyLabel(factKey: String): String {
    return when (factKey.trim().lowercase()) {
        "quoted_total" -> "已报总价"
        "area" -> "房屋面积"
        "move_in_date" -> "期望入住日期"
        "deposit" -> "已付定金"
        "duration_days", "duration" -> "预计工期"
        "budget" -> "装修预算"
        "community" -> "小区地址"
        else -> factKey
    }
}

/**
 * 单条事实冲突卡片，温和对比原值与新值。
 */
@Composable
fun FactConflictCard(
    item: FactConflictUiItem,
    onAcceptNewValue: (Long) -> Unit,
    onKeepExistingValue: (Long) -> Unit,
    modifier: Modifier = Modifier,
    isBusy: Boolean = false,
) {
    // The tertiaryContainer background is paired with onTertiaryContainer on the icon and text, so
    // the foreground stays readable in the theme's tertiary scheme. The tag includes item.id,
    // which keeps several cards on one screen distinct.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("$TEST_TAG_FACT_CONFLICT_CARD_PREFIX${item.id}"),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        // The message below takes its form from existingValueText. Null or blank gives a question
        // about writing the proposed value. Any other value gives a comparison, such as 18.5 万
        // against 19.2 万 for the preview item. The caller supplies factLabel ready to show.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // 标题行
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // contentDescription gives screen readers a label for the warning icon.
                Icon(
                    imageVector = Icons.Filled.WarningAmber,
                    contentDescription = "信息冲突提示",
                    modifier = Modifier.size(18.dp),
                    tint = MaterialTheme.colorScheme.onTertiaryContainer,
                )
                Text(
                    text = "信息不一致",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    fontWeight = FontWeight.SemiBold,
                )
            }

            // 原值与新值对比；无原值时询问是否写入档案
            Text(
                text = if (item.existingValueText.isNullOrBlank()) {
                    "新发现 ${item.factLabel} 为「${item.proposedValueText}」，是否写入档案？"
                } else {
                    "${item.factLabel}：原为「${item.existingValueText}」，新资料为「${item.proposedValueText}」"
                },
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
            )

            // 操作按钮：主按钮（覆盖）+ 次要按钮（维持）
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Both buttons pass only item.id back. Both are disabled while isBusy is true, so
                // no further decision can be sent until the caller clears the flag. The 999dp
                // corner radius is larger than half the button height and is clamped, which gives
                // a fully rounded pill.
                Button(
                    onClick = { onAcceptNewValue(item.id) },
                    enabled = !isBusy,
                    shape = RoundedCornerShape(999.dp),
                    modifier = Modifier.testTag("$TEST_TAG_BTN_ACCEPT_CONFLICT_PREFIX${item.id}"),
                ) {
                    Text("用新值覆盖")
                }
                TextButton(
                    onClick = { onKeepExistingValue(item.id) },
                    enabled = !isBusy,
                    modifier = Modifier.testTag("$TEST_TAG_BTN_REJECT_CONFLICT_PREFIX${item.id}"),
                ) {
                    Text("维持原值")
                }
            }
        }
    }
}

/**
 * 遗漏记录横幅：语气友好，告知用户需要显式说"记住"才保存。
 */
@Composable
fun MissedMemorySaveBanner(
    signal: MissedMemorySaveSignal,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The banner uses the same tertiary container color as the card. Its only output is onDismiss,
    // so whether it disappears depends on the caller's state.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag(TEST_TAG_BANNER_MISSED_MEMORY_SAVE),
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 16.dp, top = 8.dp, end = 6.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // weight(1f) gives the message all the width left after the close button, so long text
            // wraps instead of pushing the button out of the row.
            Text(
                text = "这条可能没记进档案，要长期保存请说「记住……」",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onTertiaryContainer,
            )
            // The close button has its own test tag, and its icon has a screen-reader description.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.testTag(TEST_TAG_BTN_DISMISS_MISSED_MEMORY),
            ) {
                Icon(
                    imageVector = Icons.Filled.Close,
                    contentDescription = "关闭提示",
                    tint = MaterialTheme.colorScheme.onTertiaryContainer,
                )
            }
        }
    }
}

// ---- 预览 ----

@Preview(showBackground = true, name = "⚠️ 事实冲突 — standard")
@Composable
fun FactConflictCardStandardPreview() {
    // Wraps the card in the app theme so tertiary colors and typography resolve. The empty lambdas
    // make the buttons do nothing in the preview.
    QuataDexTheme {
        FactConflictCard(
            item = previewConflictItem,
            onAcceptNewValue = {},
            onKeepExistingValue = {},
        )
    }
}

@Preview(showBackground = true, name = "⚠️ 事实冲突 — largeFont")
@Composable
fun FactConflictCardLargeFontPreview() {
    QuataDexTheme {
        FactConflictCard(
            item = previewConflictItem,
            onAcceptNewValue = {},
            onKeepExistingValue = {},
        )
    }
}

@Preview(showBackground = true, name = "📝 遗漏记录横幅 — standard")
@Composable
fun MissedMemorySaveBannerStandardPreview() {
    // Shows the banner inside the app theme with a no-op dismiss.
    QuataDexTheme {
        MissedMemorySaveBanner(
            signal = MissedMemorySaveSignal(threadId = 1L, assistantMessageId = 1L, replySnippet = "", detectedAtMillis = 0L),
            onDismiss = {},
        )
    }
}

@Preview(showBackground = true, name = "📝 遗漏记录横幅 — largeFont")
@Composable
fun MissedMemorySaveBannerLargeFontPreview() {
    QuataDexTheme {
        MissedMemorySaveBanner(
            signal = MissedMemorySaveSignal(threadId = 1L, assistantMessageId = 1L, replySnippet = "", detectedAtMillis = 0L),
            onDismiss = {},
        )
    }
}
