/*
 * Holds reusable composable lambdas for the quote result UI: button contents, most of which pair
 * an icon with a label, and preview wrappers that render QuoteResultCard, QuoteDetailsDialog and
 * QuoteExportedFileCard with fixed sample data. Values with a RowScope receiver fit the content
 * slot of a Material 3 button, which lays its content out in a Row. The card and dialog previews
 * read their quote data from previewQuoteDisplay, while the exported-file previews build a
 * QuoteExportDisplay inline. Their callbacks are empty lambdas, apart from one null, so clicks do
 * nothing. Each property has a custom getter, so every read builds a new lambda instead of
 * returning a stored one.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.quatadex.agent.R
import com.quatadex.agent.quote.QuoteExportFormat
import com.quatadex.agent.tools.builtin.QuoteExportDisplay

/**
 * The icon has no content description because the text beside it already labels the button for
 * accessibility. A 16dp icon with a 6dp gap is the spacing shared by the full-size button contents
 * here.
 */
internal val `previewDetailsButtonContent`: @Composable RowScope.() -> Unit
    get() {
        return { ->
            Icon(
                imageVector = Icons.Default.Description,
                contentDescription = null,
                modifier = Modifier.Companion.size(16.dp),
            )
            Spacer(Modifier.Companion.width(6.dp))
            // The label comes from string resources, so it follows the device locale.
            androidx.compose.material3.Text(text = stringResource(R.string.quote_btn_preview_details))
        }
    }

/**
 * Compact variant for text buttons: a 15dp icon, a 4dp gap and labelLarge text, against 16dp, 6dp
 * and the default style in the full-size contents.
 */
internal val `previewPdfTextButtonContent`: @Composable RowScope.() -> Unit
    get() {
        return { ->
            Icon(
                imageVector = Icons.Default.PictureAsPdf,
                contentDescription = null,
                modifier = Modifier.Companion.size(15.dp),
            )
            Spacer(Modifier.Companion.width(4.dp))
            androidx.compose.material3.Text(
                text = stringResource(R.string.quote_btn_preview_pdf),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }

/**
 * Same compact layout as previewPdfTextButtonContent, with the table icon and the Excel export
 * label.
 */
internal val `exportExcelTextButtonContent`: @Composable RowScope.() -> Unit
    get() {
        return { ->
            Icon(
                imageVector = Icons.Default.TableChart,
                contentDescription = null,
                modifier = Modifier.Companion.size(15.dp),
            )
            Spacer(Modifier.Companion.width(4.dp))
            androidx.compose.material3.Text(
                text = stringResource(R.string.quote_btn_export_excel),
                style = MaterialTheme.typography.labelLarge,
            )
        }
    }

/**
 * Unlike the other icons, this one has a content description because it stands alone with no text
 * label. Its receiver-less type suits a slot that is not a RowScope.
 */
private val `closeIconContent`: @Composable () -> Unit
    get() {
        return { ->
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "关闭报价明细",
            )
        }
    }

/**
 * Text-only content. The label is a literal string, not a resource, so it does not change with the
 * locale.
 */
internal val `closeTextButtonContent`: @Composable RowScope.() -> Unit
    get() {
        return { ->
            androidx.compose.material3.Text(text = "关闭")
        }
    }

/**
 * Full-size layout (16dp icon, 6dp gap), but the label is a literal string instead of a string
 * resource.
 */
internal val `shareButtonContent`: @Composable RowScope.() -> Unit
    get() {
        return { ->
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = null,
                modifier = Modifier.Companion.size(16.dp),
            )
            Spacer(Modifier.Companion.width(6.dp))
            androidx.compose.material3.Text(text = "发到微信")
        }
    }

/**
 * Full-size counterpart of previewPdfTextButtonContent: same icon and label, but with a 16dp icon,
 * a 6dp gap and the default text style.
 */
internal val `previewPdfButtonContent`: @Composable RowScope.() -> Unit
    get() {
        return { ->
            Icon(
                imageVector = Icons.Default.PictureAsPdf,
                contentDescription = null,
                modifier = Modifier.Companion.size(16.dp),
            )
            Spacer(Modifier.Companion.width(6.dp))
            androidx.compose.material3.Text(text = stringResource(R.string.quote_btn_preview_pdf))
        }
    }

/**
 * Renders the card with the shared sample display and 12dp padding. All four export and share
 * callbacks are empty.
 */
internal val `quoteResultCardPreview`: @Composable () -> Unit
    get() {
        return { ->
            QuoteResultCard(
                display = previewQuoteDisplay,
                modifier = Modifier.Companion.padding(12.dp),
                onExportNeeds = {
                },
                onExportXlsx = {
                },
                onExportPdf = {
                },
                onShare = {
                },
            )
        }
    }

/**
 * Passes the same arguments as quoteResultCardPreview.
 */
internal val `quoteResultCardPreviewSecond`: @Composable () -> Unit
    get() {
        return { ->
            QuoteResultCard(
                display = previewQuoteDisplay,
                modifier = Modifier.Companion.padding(12.dp),
                onExportNeeds = {
                },
                onExportXlsx = {
                },
                onExportPdf = {
                },
                onShare = {
                },
            )
        }
    }

/**
 * copy changes only aiRiskReviewed to true, so the reviewed state can be compared against the
 * otherwise identical sample.
 */
internal val `quoteResultCardPreviewWithFlag`: @Composable () -> Unit
    get() {
        return { ->
            QuoteResultCard(
                display = previewQuoteDisplay.copy(
                    aiRiskReviewed = true,
                ),
                modifier = Modifier.Companion.padding(12.dp),
                onExportNeeds = {
                },
                onExportXlsx = {
                },
                onExportPdf = {
                },
                onShare = {
                },
            )
        }
    }

/**
 * Shows the details dialog with the sample display. onDismiss does nothing.
 */
internal val `quoteDetailsDialogPreview`: @Composable () -> Unit
    get() {
        return { ->
            QuoteDetailsDialog(
                display = previewQuoteDisplay,
                onDismiss = {
                },
            )
        }
    }

/**
 * Passes the same arguments as quoteDetailsDialogPreview.
 */
internal val `quoteDetailsDialogPreviewAlt`: @Composable () -> Unit
    get() {
        return { ->
            QuoteDetailsDialog(
                display = previewQuoteDisplay,
                onDismiss = {
                },
            )
        }
    }

/**
 * Builds a PDF export record by hand. mimeType is read from the format enum, so it cannot disagree
 * with format, and itemCount is set to 2.
 */
internal val `quoteExportedPdfCardPreview`: @Composable () -> Unit
    get() {
        return { ->
            QuoteExportedFileCard(
                display = QuoteExportDisplay(
                    quoteRequestId = 12L,
                    exportId = 1L,
                    format = QuoteExportFormat.PDF,
                    filePath = "/tmp/示例客户_报价单_20261128.pdf",
                    fileName = "示例客户_报价单_20261128.pdf",
                    mimeType = QuoteExportFormat.PDF.mimeType,
                    itemCount = 2,
                ),
                modifier = Modifier.Companion.padding(12.dp),
                onSend = {
                },
                onDownload = {
                },
            )
        }
    }

/**
 * XLSX counterpart. itemCount is omitted and left at its default, and onDownload is null, so this
 * preview covers the card with no download handler.
 */
internal val `quoteExportedXlsxCardPreview`: @Composable () -> Unit
    get() {
        return { ->
            QuoteExportedFileCard(
                display = QuoteExportDisplay(
                    quoteRequestId = 12L,
                    exportId = 1L,
                    format = QuoteExportFormat.XLSX,
                    filePath = "/tmp/示例客户_报价单_20261128.xlsx",
                    fileName = "示例客户_报价单_20261128.xlsx",
                    mimeType = QuoteExportFormat.XLSX.mimeType,
                ),
                modifier = Modifier.Companion.padding(12.dp),
                onSend = {
                },
                onDownload = null,
            )
        }
    }
