/*
 * Renders a construction quote as a compact chat card, a full breakdown dialog and a card for an
 * exported file, all built with Jetpack Compose and Material 3. QuoteResultCard and
 * QuoteDetailsDialog read the same QuoteResultDisplay, whose money and rate fields are Strings
 * shown as given; only rates and discounts are reparsed with BigDecimal by the private formatters
 * near the end. All actions go back to the caller as lambdas, so the card holds no state of its
 * own: the caller decides when `isExporting` is true and when to open the dialog. Each interactive
 * element carries a testTag from the constants below, and the preview functions render the
 * composables with sample data under light, dark and large-font settings.
 */
package com.quatadex.agent.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import com.quatadex.agent.R
import com.quatadex.agent.quote.QuoteExportFormat
import com.quatadex.agent.quote.QuoteLineResult
import com.quatadex.agent.tools.builtin.QuoteExportDisplay
import com.quatadex.agent.tools.builtin.QuoteResultDisplay
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.quatadex.agent.ui.theme.LocalDreamColors

import java.math.BigDecimal

/**
 * Tag strings passed to Modifier.testTag so UI tests can find the nodes; each is internal to the
 * module, and renaming a value breaks any lookup that uses the old string.
 */
internal const val TEST_TAG_QUOTE_RESULT_CARD = "quote_result_card"
internal const val TEST_TAG_QUOTE_STATUS_BADGE = "quote_status_badge"
internal const val TEST_TAG_QUOTE_TOTAL_TEXT = "quote_total_text"
internal const val TEST_TAG_BTN_QUOTE_MARK_SENT = "btn_quote_mark_sent"
internal const val TEST_TAG_BTN_QUOTE_SHARE_PDF = "btn_quote_share_pdf"
internal const val TEST_TAG_BTN_QUOTE_EXPORT_EXCEL = "btn_quote_export_excel"
internal const val TEST_TAG_BTN_QUOTE_PREVIEW_DETAILS = "btn_quote_preview_details"
internal const val TEST_TAG_BTN_QUOTE_PDF_PREVIEW = "btn_quote_pdf_preview"
internal const val TEST_TAG_QUOTE_DETAILS_DIALOG = "quote_details_dialog"
internal const val TEST_TAG_BTN_QUOTE_DIALOG_CLOSE = "btn_quote_dialog_close"
internal const val TEST_TAG_QUOTE_EXPORT_CARD = "quote_export_card"
internal const val TEST_TAG_BTN_QUOTE_EXPORT_SHARE = "btn_quote_export_share"
internal const val TEST_TAG_BTN_QUOTE_EXPORT_PREVIEW_PDF = "btn_quote_export_preview_pdf"

/**
 * Caller-owned callbacks drive every action; `isExporting` disables the PDF share, PDF preview and
 * Excel buttons together, so only one export runs from this card, while "preview details" stays
 * usable during an export.
 */
@Composable
fun QuoteResultCard(
    quote: QuoteResultDisplay,
    onPreviewDetails: () -> Unit,
    onMarkSentToClient: () -> Unit,
    onSharePdf: () -> Unit,
    onExportExcel: () -> Unit,
    modifier: Modifier = Modifier,
    isExporting: Boolean = false,
    onPreviewPdf: (() -> Unit)? = null
) {
    // Composition-local extra colors; only `hairline` is used here, for the divider.
    val colors = LocalDreamColors.current
    Surface(
        modifier = modifier.fillMaxWidth().testTag(TEST_TAG_QUOTE_RESULT_CARD),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // 标题栏 + 状态胶囊
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The title depends only on `isTrial`; the status badge beside it also reads
                // `sentToClient`.
                Text(
                    text = if (quote.isTrial) stringResource(R.string.quote_card_title_trial) else stringResource(R.string.quote_card_title_client),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold
                )
                // Both flags are passed so the badge can pick trial, sent or draft itself.
                QuoteStatusBadge(isTrial = quote.isTrial, sentToClient = quote.sentToClient)
            }

            // 总价 hero
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Bottom
            ) {
                // The total is printed as the raw string with a yen sign in front; no rounding or
                // grouping happens here, so the upstream value must already be formatted.
                Text(
                    text = "¥${quote.finalTotal}",
                    modifier = Modifier.testTag(TEST_TAG_QUOTE_TOTAL_TEXT),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.SemiBold,
                    color = MaterialTheme.colorScheme.onSurface
                )
                // Counts every item, not just the two previewed below, e.g. 2 items shows "共 2 项".
                Text(
                    text = "共 ${quote.items.size} 项",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            // Thin separator between the total and the item preview, using the theme hairline
            // color.
            HorizontalDivider(thickness = 0.5.dp, color = colors.hairline)

            // 前 2 项预览
            Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // take(2) shows at most two rows; with zero or one item it shows that many and no
                // hint line.
                quote.items.take(2).forEach { item ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // A blank area adds no prefix, so a row reads either "客厅 · 客厅地砖铺贴（45㎡）" or
                        // just "客厅地砖铺贴（45㎡）".
                        val areaPrefix = if (item.area.isNotBlank()) "${item.area} · " else ""
                        // weight(1f) plus a single ellipsized line keeps the name from pushing the
                        // subtotal off the row.
                        Text(
                            text = "$areaPrefix${item.name}（${item.quantity}${item.unit}）",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis
                        )
                        // Fixed gap so a truncated name never touches the amount.
                        Spacer(Modifier.width(8.dp))
                        // Subtotal is not weighted, so it always keeps its full width at the row
                        // end.
                        Text(
                            text = "¥${item.lineSubtotal}",
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                // Only when more than two items exist, naming how many remain, e.g. 5 items gives
                // "其余 3 项".
                if (quote.items.size > 2) {
                    Text(
                        text = "其余 ${quote.items.size - 2} 项点「看明细」查看",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }

            // 合计摘要
            Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Direct cost comes straight from the quote; the card does not sum the item
                // subtotals itself.
                QuoteSummaryLine(label = "直接费", value = "¥${quote.directTotal}")
                // The rate string goes through formatRatePercent, e.g. "0.08" becomes "8%"; in the
                // sample data 9976.50 × 0.08 = 798.12, the managementFee shown.
                QuoteSummaryLine(label = "管理费（${formatRatePercent(quote.managementFeeRate)}）", value = "¥${quote.managementFee}")
                // The discount row appears only for a parseable rate below 1, so "1", "1.00" or an
                // unparseable string hide it.
                if (hasDiscount(quote.discountRate)) {
                    // Shows the rate as a "折" label, e.g. "0.95" becomes "9.5 折".
                    QuoteSummaryLine(label = "整单折扣", value = formatDiscountLabel(quote.discountRate))
                }
            }

            // 说明
            Text(
                text = if (quote.isTrial) "试算仅作参考，请核对现场工程量" else "请核对现场工程量后再发给客户",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )

            // 主/次动作：发送 PDF + 明细预览
            val actionShape = RoundedCornerShape(999.dp)
            // FlowRow lets the two pill buttons wrap onto a second line on narrow screens or large
            // fonts instead of squeezing.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The primary action; disabled while exporting so repeated taps cannot start a
                // second export.
                Button(
                    onClick = onSharePdf,
                    enabled = !isExporting,
                    shape = actionShape,
                    modifier = Modifier.testTag(TEST_TAG_BTN_QUOTE_SHARE_PDF)
                ) {
                    // The spinner replaces the share icon at the same 16dp size, so the button
                    // width does not jump.
                    if (isExporting) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(16.dp),
                            strokeWidth = 2.dp,
                            color = MaterialTheme.colorScheme.onPrimary
                        )
                    } else {
                        // Decorative icon; the text label carries the meaning, hence no content
                        // description.
                        Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
                    }
                    // Same 6dp gap in both states keeps the label in place.
                    Spacer(Modifier.width(6.dp))
                    // The label stays the same during export; only the leading icon changes.
                    Text(stringResource(R.string.quote_btn_share_pdf))
                }
                // Tonal secondary action; it has no `enabled` flag, so the dialog can be opened at
                // any time.
                FilledTonalButton(
                    onClick = onPreviewDetails,
                    shape = actionShape,
                    modifier = Modifier.testTag(TEST_TAG_BTN_QUOTE_PREVIEW_DETAILS)
                ) {
                    // Decorative icon, described by the following text.
                    Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(16.dp))
                    // Matches the primary button's icon-to-text spacing.
                    Spacer(Modifier.width(6.dp))
                    // Label comes from string resources, unlike the summary labels, which are
                    // literal text.
                    Text(stringResource(R.string.quote_btn_preview_details))
                }
            }

            // 次级操作：已发送标记（正式）+ PDF 预览 + Excel（轻操作排版）
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Mark-sent is offered only for a non-trial quote that already has an id; trial
                // quotes and unsaved quotes get no button.
                if (!quote.isTrial && quote.quoteId != null) {
                    // Once `sentToClient` is true the button stays visible but disabled and its
                    // label switches to the sent status text.
                    TextButton(
                        onClick = onMarkSentToClient,
                        enabled = !quote.sentToClient,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                        modifier = Modifier.testTag(TEST_TAG_BTN_QUOTE_MARK_SENT)
                    ) {
                        // Smaller 15dp icons mark this row as lighter actions than the pill
                        // buttons above.
                        Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(15.dp))
                        // Narrower 4dp gap matches the tighter text-button padding.
                        Spacer(Modifier.width(4.dp))
                        // Reuses the badge's "sent" string so button and badge read the same once
                        // sent.
                        Text(
                            text = if (quote.sentToClient) stringResource(R.string.quote_status_sent) else stringResource(R.string.quote_btn_mark_sent),
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
                // A null callback hides the PDF preview entirely rather than showing a dead
                // button.
                if (onPreviewPdf != null) {
                    // Shares the `isExporting` lock with the other export buttons.
                    TextButton(
                        onClick = onPreviewPdf,
                        enabled = !isExporting,
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                        modifier = Modifier.testTag(TEST_TAG_BTN_QUOTE_PDF_PREVIEW)
                    ) {
                        // Decorative icon; the label below carries the meaning.
                        Icon(Icons.Default.Description, contentDescription = null, modifier = Modifier.size(15.dp))
                        // Same spacing as the other light actions.
                        Spacer(Modifier.width(4.dp))
                        // labelLarge keeps the three light actions at one text size.
                        Text(stringResource(R.string.quote_btn_pdf_preview), style = MaterialTheme.typography.labelLarge)
                    }
                }
                // Excel export is always shown, trial or not, and is locked only by `isExporting`.
                TextButton(
                    onClick = onExportExcel,
                    enabled = !isExporting,
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 2.dp),
                    modifier = Modifier.testTag(TEST_TAG_BTN_QUOTE_EXPORT_EXCEL)
                ) {
                    // The table icon is also used for non-PDF files on the export card.
                    Icon(Icons.Default.TableChart, contentDescription = null, modifier = Modifier.size(15.dp))
                    // Same spacing as the other light actions.
                    Spacer(Modifier.width(4.dp))
                    // Label from resources, like the other action buttons.
                    Text(stringResource(R.string.quote_btn_export_excel), style = MaterialTheme.typography.labelLarge)
                }
            }
        }
    }
}

/**
 * Full breakdown of every item plus the totals; onDismiss is wired to the outside tap and back
 * press, the close icon and the bottom button alike.
 */
@Composable
fun QuoteDetailsDialog(
    quote: QuoteResultDisplay,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Used for the divider above the totals.
    val colors = LocalDreamColors.current
    // usePlatformDefaultWidth = false removes the platform width cap so the 94% width below takes
    // effect.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // Width is 94% of the window and height is capped at 640dp; content beyond that scrolls
        // inside.
        Surface(
            modifier = modifier
                .fillMaxWidth(0.94f)
                .heightIn(max = 640.dp)
                .testTag(TEST_TAG_QUOTE_DETAILS_DIALOG),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surfaceContainerLowest
        ) {
            // The header row, the scrolling body and the footer row stack in this column.
            Column(
                modifier = Modifier.padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Fixed header that stays visible while the body scrolls.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Literal title text, unlike the resource-backed button labels.
                    Text(
                        text = "报价明细",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.SemiBold
                    )
                    // Closes through the same onDismiss as the footer button.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.testTag(TEST_TAG_BTN_QUOTE_DIALOG_CLOSE)
                    ) {
                        // This icon has a content description because it has no text label.
                        Icon(Icons.Default.Close, contentDescription = stringResource(R.string.dialog_close))
                    }
                }

                // weight(1f, fill = false) lets the scrolling body shrink to leave room for the
                // footer when items are many, without stretching it when they are few.
                Column(
                    modifier = Modifier
                        .weight(1f, fill = false)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Lists every item, not only two as the card does, numbered from 1 via index +
                    // 1.
                    quote.items.forEachIndexed { index, item ->
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(12.dp),
                            color = MaterialTheme.colorScheme.surfaceContainerLow
                        ) {
                            // Each item shows a title row, a quantity-and-unit-price line and a
                            // labor/material breakdown line.
                            Column(
                                modifier = Modifier.padding(12.dp),
                                verticalArrangement = Arrangement.spacedBy(4.dp)
                            ) {
                                // Top alignment keeps the amount level with the first line when a
                                // long name wraps.
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top
                                ) {
                                    // Same blank-area rule as the card rows.
                                    val areaPrefix = if (item.area.isNotBlank()) "${item.area} · " else ""
                                    // Unlike the card, the name here may wrap; it has no maxLines.
                                    Text(
                                        text = "${index + 1}. $areaPrefix${item.name}",
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.SemiBold,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // Keeps the wrapped name off the amount.
                                    Spacer(Modifier.width(8.dp))
                                    // Line subtotal, bold to match the title.
                                    Text(
                                        text = "¥${item.lineSubtotal}",
                                        style = MaterialTheme.typography.titleSmall,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                                // Shows quantity, unit and the combined unit price per unit, e.g.
                                // "45 ㎡ · 综合单价 ¥191.00/㎡".
                                Text(
                                    text = "${item.quantity} ${item.unit} · 综合单价 ¥${item.effectiveUnitPrice}/${item.unit}",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                                // Labor and material unit prices each with their subtotals; the
                                // loss rate goes through formatRatePercent, so "0.05" shows as
                                // "5%".
                                Text(
                                    text = "人工 ¥${item.laborUnitPrice}（¥${item.laborSubtotal}）· 主材 ¥${item.materialUnitPrice} 含损耗 ${formatRatePercent(item.lossRate)}（¥${item.materialSubtotal}）",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                    }

                    // Separates the item list from the totals inside the scrolling area.
                    HorizontalDivider(
                        thickness = 0.5.dp,
                        color = colors.hairline,
                        modifier = Modifier.padding(vertical = 4.dp)
                    )
                    // The totals scroll with the items, so a long list pushes them below the fold.
                    QuoteSummaryLine(label = "直接费合计", value = "¥${quote.directTotal}")
                    // Same percent formatting as the card's fee row.
                    QuoteSummaryLine(label = "管理费（${formatRatePercent(quote.managementFeeRate)}）", value = "¥${quote.managementFee}")
                    // The pre-discount total is shown only when a discount applies, followed by
                    // the discount label itself.
                    if (hasDiscount(quote.discountRate)) {
                        // In the sample data 10774.62 = 9976.50 + 798.12.
                        QuoteSummaryLine(label = "折前合计", value = "¥${quote.preDiscountTotal}")
                        // Same label as on the card, e.g. "9.5 折".
                        QuoteSummaryLine(label = "整单折扣", value = formatDiscountLabel(quote.discountRate))
                    }

                    // Final total row, larger than the summary lines.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Literal label, like the other summary labels.
                        Text("报价总计", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                        // Raw finalTotal string; the sample's 10774.62 × 0.95 = 10235.889 appears
                        // already rounded as "10235.89".
                        Text("¥${quote.finalTotal}", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                    }

                    // A blank note adds no row.
                    if (quote.note.isNotBlank()) {
                        Text(
                            text = "备注：${quote.note}",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }

                // Footer sits outside the scroll area, so it is always visible.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.Top
                ) {
                    // Third route to the same onDismiss.
                    TextButton(onClick = onDismiss) {
                        // Text from string resources.
                        Text(stringResource(R.string.quote_btn_dismiss))
                    }
                }
            }
        }
    }
}

/**
 * The status pill for the card header; it draws only and takes no callbacks.
 */
@Composable
private fun QuoteStatusBadge(isTrial: Boolean, sentToClient: Boolean) {
    // The when is checked top to bottom, so isTrial wins: a trial quote shows the trial label even
    // if sentToClient is true; only a sent formal quote gets the primary colors.
    val (text, container, content) = when {
        // Trial uses muted surface colors.
        isTrial -> Triple(stringResource(R.string.quote_status_trial), MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.colorScheme.onSurfaceVariant)
        // Sent is the only filled primary state.
        sentToClient -> Triple(stringResource(R.string.quote_status_sent), MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary)
        else -> Triple(stringResource(R.string.quote_status_draft), MaterialTheme.colorScheme.surfaceContainer, MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // The 999dp corner radius turns any size into a full pill.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = container,
        contentColor = content,
        modifier = Modifier.testTag(TEST_TAG_QUOTE_STATUS_BADGE)
    ) {
        // Small label padding keeps the pill low in the header row.
        Text(
            text = text,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 3.dp)
        )
    }
}

/**
 * A label and value row shared by the card and the dialog summaries.
 */
@Composable
private fun QuoteSummaryLine(label: String, value: String) {
    // SpaceBetween pushes the value to the right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weighted label takes the leftover width, so long labels wrap instead of pushing the
        // value out.
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f)
        )
        // Fixed gap between label and value.
        Spacer(Modifier.width(8.dp))
        // The value is medium weight and full contrast to stand out from the muted label.
        Text(
            text = value,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.onSurface
        )
    }
}

/** 将 0.08 这类小数率格式化为 "8%"；解析失败则原样返回。 */
private fun formatRatePercent(rawRate: String): String {
    // Trims first; a blank or non-numeric string makes BigDecimal throw, and the input comes back
    // unchanged.
    val rate = runCatching { BigDecimal(rawRate.trim()) }.getOrNull() ?: return rawRate
    // Scale is kept by multiply, so "0.125" gives 12.500; stripTrailingZeros then yields 12.5 and
    // "12.5%".
    val pct = rate.multiply(BigDecimal("100")).stripTrailingZeros()
    // Any zero value prints as "0%" whatever its scale, rather than relying on how
    // stripTrailingZeros treats zero; toPlainString avoids exponent forms such as 1E+1.
    return "${if (pct.compareTo(BigDecimal.ZERO) == 0) "0" else pct.toPlainString()}%"
}

/**
 * Treats a rate as a discount only if it parses and is strictly below one; blank or invalid input
 * counts as no discount.
 */
private fun hasDiscount(rawDiscount: String): Boolean {
    // Unparseable input returns false, so the discount rows are skipped rather than shown with a
    // bad label.
    val rate = runCatching { BigDecimal(rawDiscount.trim()) }.getOrNull() ?: return false
    // compareTo ignores scale, so "1.0" and "1" both count as no discount.
    return rate.compareTo(BigDecimal.ONE) < 0
}

/** 折扣系数 0.95 → "9.5 折"；0.9 → "9 折"。原值非法时原样返回。 */
private fun formatDiscountLabel(rawDiscount: String): String {
    // Invalid input is returned as it was; callers reach this only after hasDiscount has parsed
    // the same string.
    val rate = runCatching { BigDecimal(rawDiscount.trim()) }.getOrNull() ?: return rawDiscount
    // Rate × 10 with zeros stripped, e.g. 0.95 → 9.50 → 9.5 and 0.9 → 9.0 → 9; toPlainString keeps
    // results such as 10 out of exponent form.
    return "${rate.multiply(BigDecimal("10")).stripTrailingZeros().toPlainString()} 折"
}

// ── 已导出文件卡 ──────────────────────────────────────

/** 报价导出产物卡：文件名 + 格式/页数提示 + 分享/预览。*/
@Composable
fun QuoteExportedFileCard(
    export: QuoteExportDisplay,
    onShare: () -> Unit,
    onPreviewPdf: (() -> Unit)?,
    modifier: Modifier = Modifier
) {
    // Supplies the success tint for non-PDF file icons.
    val colors = LocalDreamColors.current
    // The same container style as the quote card, with its own test tag.
    Surface(
        modifier = modifier.fillMaxWidth().testTag(TEST_TAG_QUOTE_EXPORT_CARD),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerLow
    ) {
        // The file info row sits above the action row.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Icon on the left, name and format text on the right.
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon and tint both depend on whether the format is PDF; every other format
                // gets the table icon.
                Icon(
                    imageVector = if (export.format == QuoteExportFormat.PDF) {
                        // PDF icon.
                        Icons.Default.PictureAsPdf
                    } else {
                        // Table icon for every non-PDF format.
                        Icons.Default.TableChart
                    },
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (export.format == QuoteExportFormat.PDF) {
                        // PDF files use the error color as their accent.
                        MaterialTheme.colorScheme.error
                    } else {
                        // Non-PDF files use the theme's success color.
                        colors.success
                    }
                )
                // The weighted column lets the file name take the remaining width.
                Column(modifier = Modifier.weight(1f)) {
                    // Long file names wrap to at most two lines, then ellipsize.
                    Text(
                        text = export.fileName,
                        style = MaterialTheme.typography.titleSmall,
                        fontWeight = FontWeight.Medium,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    // With a page count the line reads like "PDF · 2 页 A4"; a null pageCount shows
                    // only the format label.
                    Text(
                        text = if (export.pageCount != null) {
                            "${export.format.label} · ${export.pageCount} 页 A4"
                        } else {
                            // The format's own label, with no page information.
                            export.format.label
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
            // 分享与 PDF 预览按钮（当前禁用）
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The Share button's enabled flag is hard-coded to false, so onShare is wired but
                // cannot be triggered from this card.
                Button(
                    onClick = onShare,
                    enabled = false,
                    shape = RoundedCornerShape(999.dp),
                    modifier = Modifier.testTag(TEST_TAG_BTN_QUOTE_EXPORT_SHARE)
                ) {
                    // Decorative icon, described by the label.
                    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
                    // Same icon spacing as the quote card's pill buttons.
                    Spacer(Modifier.width(6.dp))
                    // Text from string resources.
                    Text(stringResource(R.string.quote_btn_share_file))
                }
                // PDF preview appears only for PDF exports and only when the caller passes a
                // callback.
                if (export.format == QuoteExportFormat.PDF && onPreviewPdf != null) {
                    // Like Share, its enabled flag is hard-coded to false.
                    FilledTonalButton(
                        onClick = onPreviewPdf,
                        enabled = false,
                        shape = RoundedCornerShape(999.dp),
                        modifier = Modifier.testTag(TEST_TAG_BTN_QUOTE_EXPORT_PREVIEW_PDF)
                    ) {
                        // Decorative icon.
                        Icon(Icons.Default.Description, contentDescription = null, modifier = Modifier.size(16.dp))
                        // Same spacing as the Share button.
                        Spacer(Modifier.width(6.dp))
                        // Text from string resources.
                        Text(stringResource(R.string.quote_btn_preview_pdf))
                    }
                }
            }
        }
    }
}

// ── Previews：亮/暗/大字体 ───────

private val previewQuoteDisplay = QuoteResultDisplay(
    quoteId = 12L,
    clientId = 1L,
    isTrial = false,
    sentToClient = false,
    formulaVersion = "v0_default",
    items = listOf(
        QuoteLineResult(
            "客厅地砖铺贴",
            "客厅",
            "45",
            "㎡",
            "65.00",
            "120.00",
            "0.05",
            "126.00",
            "191.00",
            "2925.00",
            "5670.00",
            "8595.00"
        ),
        QuoteLineResult(
            "卫生间双遍防水",
            "主卫",
            "18",
            "㎡",
            "40.00",
            "35.00",
            "0.05",
            "36.75",
            "76.75",
            "720.00",
            "661.50",
            "1381.50"
        )
    ),
    directTotal = "9976.50",
    managementFeeRate = "0.08",
    managementFee = "798.12",
    preDiscountTotal = "10774.62",
    discountRate = "0.95",
    finalTotal = "10235.89",
    note = "含垃圾清运与门口成品保护"
)

@Preview(showBackground = true)
@Preview(showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
fun QuoteResultCardStandardPreview() = QuataDexTheme(fontScale = 1f) {
    // All callbacks are no-ops; isExporting and onPreviewPdf keep their defaults, so the PDF
    // preview button is hidden.
    QuoteResultCard(
        quote = previewQuoteDisplay,
        onPreviewDetails = {},
        onMarkSentToClient = {},
        onSharePdf = {},
        onExportExcel = {}
    )
}

/**
 * Passes darkTheme = true to the theme as well as setting the night uiMode.
 */
@Preview(showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES, name = "Dark")
@Composable
fun QuoteResultCardDarkPreview() = QuataDexTheme(darkTheme = true, fontScale = 1f) {
    // Same sample data as the standard preview.
    QuoteResultCard(
        quote = previewQuoteDisplay,
        onPreviewDetails = {},
        onMarkSentToClient = {},
        onSharePdf = {},
        onExportExcel = {}
    )
}

/**
 * Two variants at 360dp width: font scale 1.0 and 1.3, which tests the FlowRow wrapping and
 * ellipsis behavior.
 */
@Preview(showBackground = true, fontScale = 1.0f, widthDp = 360)
@Preview(showBackground = true, fontScale = 1.3f, widthDp = 360, name = "LargeFont")
@Composable
fun QuoteResultCardLargeFontPreview() = QuataDexTheme(fontScale = 1f) {
    // Same sample data and no-op callbacks as above.
    QuoteResultCard(
        quote = previewQuoteDisplay,
        onPreviewDetails = {},
        onMarkSentToClient = {},
        onSharePdf = {},
        onExportExcel = {}
    )
}

/**
 * A fixed 360×640dp frame for the dialog, near its 640dp height cap.
 */
@Preview(showBackground = true, widthDp = 360, heightDp = 640)
@Composable
fun QuoteDetailsDialogStandardPreview() = QuataDexTheme(fontScale = 1f) {
    // A no-op dismiss; the dialog stays open in the preview.
    QuoteDetailsDialog(quote = previewQuoteDisplay, onDismiss = {})
}

/**
 * Same dialog under a 1.3 font scale, which makes the body scroll sooner.
 */
@Preview(showBackground = true, fontScale = 1.3f, widthDp = 360, heightDp = 640, name = "LargeFont")
@Composable
fun QuoteDetailsDialogLargeFontPreview() = QuataDexTheme(fontScale = 1f) {
    // Same sample data as the standard dialog preview.
    QuoteDetailsDialog(quote = previewQuoteDisplay, onDismiss = {})
}

/**
 * Renders a two-page PDF export in day and night uiMode.
 */
@Preview(showBackground = true)
@Preview(showBackground = true, uiMode = Configuration.UI_MODE_NIGHT_YES)
@Composable
fun QuoteExportedFileCardStandardPreview() = QuataDexTheme(fontScale = 1f) {
    // A PDF format with a non-null onPreviewPdf, so both the Share and preview buttons appear.
    QuoteExportedFileCard(
        export = QuoteExportDisplay(
            format = QuoteExportFormat.PDF,
            pageCount = 2,
            filePath = "/exports/quote_12_20260514-102030.pdf",
            fileName = "quote_12_20260514-102030.pdf",
            mimeType = QuoteExportFormat.PDF.mimeType
        ),
        onShare = {},
        onPreviewPdf = {}
    )
}

/**
 * The same export under a 1.3 font scale at 360dp width, checking the two-line file name limit.
 */
@Preview(showBackground = true, fontScale = 1.3f, widthDp = 360, name = "LargeFont")
@Composable
fun QuoteExportedFileCardLargeFontPreview() = QuataDexTheme(fontScale = 1f) {
    // The same sample export as the standard preview.
    QuoteExportedFileCard(
        export = QuoteExportDisplay(
            format = QuoteExportFormat.PDF,
            pageCount = 2,
            filePath = "/exports/quote_12_20260514-102030.pdf",
            fileName = "quote_12_20260514-102030.pdf",
            mimeType = QuoteExportFormat.PDF.mimeType
        ),
        onShare = {},
        onPreviewPdf = {}
    )
}
