/*
 * Renders reply suggestions in Compose: a section of option cards built from a
 * ReplyOptionsDisplay, a badge for amounts awaiting verification, and a banner that points the
 * user to a client's own chat window. Data flows one way. The caller passes in display data and
 * callbacks, and user actions come back only through onCopyOption and onJumpToClient, so none of
 * these composables holds state. The test-tag constants let UI tests find the section, each card
 * and each copy button by its list position. The previews render the pieces with sample data
 * inside QuataDexTheme, and the banner takes its accent colour from LocalDreamColors.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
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
import com.quatadex.agent.tools.builtin.ReplyOptionItem
import com.quatadex.agent.tools.builtin.ReplyOptionsDisplay
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.quatadex.agent.ui.theme.LocalDreamColors

internal const val TEST_TAG_REPLY_OPTIONS_SECTION = "reply_options_section"
/**
 * Card tags append the zero-based index from forEachIndexed, so the second option's card is tagged
 * reply_option_card_1.
 */
internal const val TEST_TAG_REPLY_OPTION_CARD_PREFIX = "reply_option_card_"
/**
 * Copy-button tags use the same index as their card, so button btn_copy_reply_option_1 sits inside
 * card reply_option_card_1.
 */
internal const val TEST_TAG_BTN_COPY_REPLY_OPTION_PREFIX = "btn_copy_reply_option_"
internal const val TEST_TAG_BADGE_UNVERIFIED_AMOUNT = "badge_unverified_amount"
internal const val TEST_TAG_BANNER_GLOBAL_CLIENT_REDIRECT = "banner_global_client_redirect"
internal const val TEST_TAG_BTN_REDIRECT_TO_CLIENT = "btn_redirect_to_client"

/**
 * Reply-options section: an optional "思路：" strategy line followed by one
 * card per option in [display]. Each card shows the option's label, a copy
 * button that hands the option to [onCopyOption], the selectable option
 * text and, when present, its note. The card never picks an option itself.
 */
@Composable
fun ReplyOptionsCardSection(
    display: ReplyOptionsDisplay,
    onCopyOption: (ReplyOptionItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // spacedBy(10.dp) puts 10 dp only between children, so there is no gap above the strategy line
    // or below the last card.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag(TEST_TAG_REPLY_OPTIONS_SECTION),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The strategy line is shown only when non-blank.
        if (!display.strategy.isNullOrBlank()) {
            // Because the check above uses isNullOrBlank, a whitespace-only strategy is skipped
            // rather than shown as the prefix followed by spaces.
            Text(
                text = "思路：${display.strategy}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // Tags are keyed by position, not label, so two options with the same label still get
        // distinct tags, while reordering the list changes which tag points to which option. An
        // empty list leaves only the strategy line, or an empty column.
        display.options.forEachIndexed { index, option ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("$TEST_TAG_REPLY_OPTION_CARD_PREFIX$index"),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.surfaceContainerLow
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // SpaceBetween pushes the label to the start and the copy button to the end of
                    // the row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = option.label,
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Medium
                        )
                        // Pill-shaped copy button for the whole option.
                        FilledTonalButton(
                            onClick = { onCopyOption(option) },
                            shape = RoundedCornerShape(999.dp),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                            modifier = Modifier.testTag(
                                "$TEST_TAG_BTN_COPY_REPLY_OPTION_PREFIX$index"
                            )
                        ) {
                            // The button text is the same on every card, so tests must tell the
                            // buttons apart by their index tags.
                            Text(text = "复制备选版", style = MaterialTheme.typography.labelMedium)
                        }
                    }

                    // Option text is selectable so part of it can be picked
                    // by hand; the copy button covers the whole option.
                    SelectionContainer {
                        // The full option text is shown with no line limit, so long replies make
                        // the card taller instead of being truncated.
                        Text(
                            text = option.text,
                            style = MaterialTheme.typography.bodyLarge,
                            color = MaterialTheme.colorScheme.onSurface
                        )
                    }

                    // A null note and a blank note both render nothing, and spacedBy then adds no
                    // trailing 8 dp gap for the missing child.
                    option.note?.takeIf { it.isNotBlank() }?.let { note ->
                        Text(
                            text = note,
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        }
    }
}

/**
 * Pill badge marking amounts as not yet verified.
 */
@Composable
fun UnverifiedAmountBadge(modifier: Modifier = Modifier) {
    // A 999 dp corner radius is larger than half the badge height, so the corners clamp to fully
    // rounded pill ends.
    Surface(
        modifier = modifier.testTag(TEST_TAG_BADGE_UNVERIFIED_AMOUNT),
        shape = RoundedCornerShape(999.dp),
        color = MaterialTheme.colorScheme.tertiaryContainer
    ) {
        Text(
            text = "金额待核实",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 2.dp),
            fontWeight = FontWeight.SemiBold
        )
    }
}

/**
 * Banner suggesting to ask in the client's own window. Tapping `去看看`
 * calls [onJumpToClient]; the banner holds no chat id itself, the host
 * resolves where to go.
 */
@Composable
fun GlobalClientRedirectBanner(
    clientName: String,
    community: String,
    onJumpToClient: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The local is read once per composition and then shared by the button text and the icon tint,
    // so both always use the same accent.
    val dreamColors = LocalDreamColors.current
    Surface(
        modifier = modifier.fillMaxWidth().testTag(TEST_TAG_BANNER_GLOBAL_CLIENT_REDIRECT),
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A blank community drops the separator. With clientName 示例客户 and community 示例小区 the
            // text reads 去 示例客户 · 示例小区 窗口里问更准. weight(1f) gives the text the width the button
            // leaves over, so a long name wraps instead of squeezing the button.
            Text(
                text = "去 $clientName${if (community.isBlank()) "" else " · $community"} 窗口里问更准",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f)
            )
            // Zero vertical content padding keeps the button from making the banner row taller
            // than its 8 dp padding allows.
            TextButton(
                onClick = onJumpToClient,
                modifier = Modifier.testTag(TEST_TAG_BTN_REDIRECT_TO_CLIENT),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
            ) {
                Text(
                    text = "去看看",
                    color = dreamColors.accent
                )
                Spacer(Modifier.width(2.dp))
                // contentDescription gives screen readers a label for the arrow, and the
                // AutoMirrored icon flips direction in right-to-left layouts.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowForward,
                    contentDescription = "跳转客户窗口",
                    tint = dreamColors.accent,
                    modifier = Modifier.size(15.dp)
                )
            }
        }
    }
}

// ── Previews ─────────────────────────────────────────────────────────────

internal val previewReplyDisplay =
    ReplyOptionsDisplay(
        strategy = "先肯定客户对环保和预算的重视，再拆解隐蔽工程与主材选项差价。",
        options =
            listOf(
                ReplyOptionItem(
                    label = "温和稳妥版",
                    text = "哥，这套报价里水电管线和双遍防水都是国标一线配置，写进合同保十年的。如果想压一下总价，客厅地砖咱可以换同品牌活动款，能省三千多，工艺一点不降。",
                    note = "适合关系较好、对工地质量敏感的业主"
                ),
                ReplyOptionItem(
                    label = "直接透明版",
                    text = "您放心，人工今年一分没涨，每一项用量和损耗我都列明细了。咱宁可在选材档次上帮您省，不在隐蔽工程里减料。"
                )
            )
    )

/**
 * The sample data has one option with a note and one without, so this preview shows both card
 * variants next to the badge and the banner.
 */
@Preview(name = "ReplyOptions - standard")
@Composable
fun ReplyOptionsCardStandardPreview() {
    QuataDexTheme {
        Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
            Column(modifier = Modifier.padding(18.dp)) {
                UnverifiedAmountBadge()
                Spacer(Modifier.width(8.dp))
                ReplyOptionsCardSection(
                    display = previewReplyDisplay,
                    onCopyOption = {}
                )
                // A non-blank community is passed here, so the preview shows the separator form of
                // the banner text.
                GlobalClientRedirectBanner(
                    clientName = "示例客户",
                    community = "示例小区",
                    onJumpToClient = {}
                )
            }
        }
    }
}

@Preview(name = "ReplyOptions - large font")
@Composable
fun ReplyOptionsCardLargeFontPreview() {
    QuataDexTheme {
        Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surface) {
            Column(modifier = Modifier.padding(18.dp)) {
                // This preview renders only the section, using the same sample data as the
                // standard preview.
                ReplyOptionsCardSection(
                    display = previewReplyDisplay,
                    onCopyOption = {}
                )
            }
        }
    }
}
