/*
 * Shows a PDF quote in a dialog that is almost as wide as the screen, as a scrolling list of page
 * images. A header shows the file name and page count, and a footer has Close and Share buttons.
 * QuotePdfPreviewDialog holds the loading, error and page state, all keyed to state.filePath. It
 * renders the pages with PdfPageBitmapLoader.renderPages inside a LaunchedEffect. It then passes
 * the results to the stateless QuotePdfPreviewDialogContent, which shows one of four content
 * states. Both preview functions call the stateless content with an empty page list, so they show
 * the empty-file message.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.quatadex.agent.ui.theme.QuataDexTheme
import java.io.File

/**
 * Tags for UI tests that find the dialog root, its Share and Close buttons, and the page-count
 * label.
 */
const val TEST_TAG_QUOTE_PDF_PREVIEW_DIALOG = "quote_pdf_preview_dialog"

const val TEST_TAG_BTN_QUOTE_PDF_DIALOG_SHARE = "btn_quote_pdf_dialog_share"

const val TEST_TAG_BTN_QUOTE_PDF_DIALOG_CLOSE = "btn_quote_pdf_dialog_close"

internal const val TEST_TAG_QUOTE_PDF_PAGE_COUNT = "quote_pdf_page_count"

/**
 * 报价单 PDF 内置预览对话框 — 懒加载滚动，全页图片 + 页码角标，支持转发。
 *
 * 页图由 [PdfPageBitmapLoader] 异步渲染；[QuotePdfPreviewState.pageCount] 作为预估页数
 * （用于"A4 · 共 N 页" 头部标签），渲染出页面后以实际渲染的页数为准。
 */
@Composable
fun QuotePdfPreviewDialog(
    state: QuotePdfPreviewState,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keying remember on filePath gives each new file fresh state, so pages from an earlier file
    // never appear under a new name. The list starts empty and the loader fills it.
    var pages by remember(state.filePath) { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    // Starts as true, so the first frame shows the spinner and not the "PDF 文件为空" message before
    // the loader has run.
    var isLoading by remember(state.filePath) { mutableStateOf(true) }
    var loadError by remember(state.filePath) { mutableStateOf<String?>(null) }

    // Runs once for each filePath. If the path changes during a render, this coroutine is
    // cancelled and a new one starts for the new file.
    LaunchedEffect(state.filePath) {
        isLoading = true
        loadError = null
        // runCatching turns an exception from the loader into a failure result, so it is shown in
        // the dialog and does not end the composition.
        runCatching { PdfPageBitmapLoader.renderPages(File(state.filePath)) }
            .onSuccess { loaded ->
                pages = loaded
                isLoading = false
            }
            .onFailure { throwable ->
                loadError = throwable.message ?: "PDF 预览渲染失败"
                // Both branches clear isLoading, so the content never stays stuck on the spinner.
                // On failure, pages stays empty and the error text is shown: the exception
                // message, or the fixed fallback text when the message is null.
                isLoading = false
            }
    }

    // onDispose runs when the dialog leaves composition or when filePath changes.
    DisposableEffect(state.filePath) {
        onDispose {
            // 释放 Compose 持有的位图引用；ImageBitmap 仍由底层 Bitmap 持有，
            // 这里仅清空列表以让 GC 在合适时机回收。
            pages = emptyList()
        }
    }

    // Worked example: state.pageCount is 3. While loading, or after a failure, pages is empty, so
    // the header reads 3. Once the render returns 2 bitmaps, the header reads 2. If the render
    // returns no pages, the header keeps the declared count while the body shows the empty
    // message.
    val totalPages = if (pages.isNotEmpty()) pages.size else state.pageCount
    QuotePdfPreviewDialogContent(
        fileName = state.fileName,
        declaredPageCount = totalPages,
        pages = pages,
        isLoading = isLoading,
        errorMessage = loadError,
        onShare = onShare,
        onDismiss = onDismiss,
        modifier = modifier,
    )
}

/**
 * 内部无状态 Content Composable，无 IO 依赖。
 */
@Composable
internal fun QuotePdfPreviewDialogContent(
    fileName: String,
    declaredPageCount: Int,
    pages: List<ImageBitmap>,
    isLoading: Boolean,
    errorMessage: String?,
    onShare: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // usePlatformDefaultWidth = false removes the platform's default dialog width limit, so
    // fillMaxWidth(0.95f) below can use 95% of the screen width.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        // The height is capped at 680dp. A short dialog shrinks to its content, and a long page
        // list scrolls inside that cap.
        Surface(
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp,
            modifier = modifier
                .fillMaxWidth(0.95f)
                .heightIn(max = 680.dp)
                .testTag(TEST_TAG_QUOTE_PDF_PREVIEW_DIALOG),
        ) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // 头部：文件名 / 页数（A4 口径） / 关闭
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    // weight(1f) gives this column all the width the close button leaves. A long
                    // file name is cut to one line with an ellipsis and does not push the button
                    // off.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = fileName,
                            style = MaterialTheme.typography.titleSmall,
                            fontWeight = FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Shows whatever count the caller passes in. From QuotePdfPreviewDialog
                        // this is the rendered count once pages exist, and the estimate before
                        // that.
                        Text(
                            text = "A4 排版 · 共 $declaredPageCount 页",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.testTag(TEST_TAG_QUOTE_PDF_PAGE_COUNT),
                        )
                    }
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.testTag(TEST_TAG_BTN_QUOTE_PDF_DIALOG_CLOSE),
                    ) {
                        Icon(imageVector = Icons.Default.Close, contentDescription = "关闭 PDF 预览")
                    }
                }

                HorizontalDivider()

                // 内容区：LoadingState / ErrorState / 多页 LazyColumn
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                    contentAlignment = Alignment.Center,
                ) {
                    // The box around this has weight(1f), so it fills the height between the
                    // header and footer, and the footer buttons stay visible. Branch order
                    // matters: loading beats everything, an error beats an empty list, and the
                    // page list shows only after a load with no error and at least one page.
                    when {
                        isLoading -> {
                            CircularProgressIndicator()
                        }
                        errorMessage != null -> {
                            Text(
                                text = errorMessage,
                                color = MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                        // Reached when the render succeeded but returned no bitmaps.
                        pages.isEmpty() -> {
                            Text(text = "PDF 文件为空", style = MaterialTheme.typography.bodyMedium)
                        }
                        else -> {
                            // LazyColumn composes only the page items that are visible, but every
                            // bitmap was already rendered up front and is held in pages.
                            LazyColumn(
                                modifier = Modifier.fillMaxWidth(),
                                verticalArrangement = Arrangement.spacedBy(12.dp),
                            ) {
                                itemsIndexed(pages) { index, page ->
                                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                        // index starts at zero, so 1 is added. The second of three
                                        // pages reads "第 2 / 3 页". The total here is the rendered
                                        // pages.size, not declaredPageCount.
                                        Text(
                                            text = "第 ${index + 1} / ${pages.size} 页",
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            style = MaterialTheme.typography.labelMedium,
                                        )
                                        // aspectRatio sets height = width / ratio, so a 300dp-wide
                                        // page box is about 424.5dp tall whatever the bitmap's own
                                        // size. FillWidth scales the bitmap to the box width.
                                        Image(
                                            bitmap = page,
                                            contentDescription = "报价单第 ${index + 1} 页",
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                // A4 纸宽高比
                                                .aspectRatio(0.70665085f)
                                                .border(
                                                    width = 1.dp,
                                                    color = MaterialTheme.colorScheme.outlineVariant,
                                                    shape = RoundedCornerShape(4.dp),
                                                ),
                                            contentScale = ContentScale.FillWidth,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }

                // 底部操作栏：关闭 + 转发
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The footer button, the header icon and the dialog's own dismiss request all
                    // call onDismiss. The dialog stays open until the caller stops composing it.
                    TextButton(onClick = onDismiss) {
                        Text(text = "关闭")
                    }
                    Spacer(Modifier.width(8.dp))
                    // Only calls onShare. This component does nothing with the file itself.
                    Button(
                        onClick = onShare,
                        modifier = Modifier.testTag(TEST_TAG_BTN_QUOTE_PDF_DIALOG_SHARE),
                    ) {
                        // No content description, because the "转发" text beside the icon already
                        // labels the button.
                        Icon(imageVector = Icons.Default.Share, contentDescription = null)
                        Spacer(modifier = Modifier.width(6.dp))
                        Text(text = "转发")
                    }
                }
            }
        }
    }
}

// ── Preview ────────────────────────────────────────────────────────────────────

@Composable
fun QuotePdfPreviewDialogStandardPreview() {
    // Loading is false, there is no error and the page list is empty, so this preview shows the
    // "PDF 文件为空" branch with a header reading 共 1 页.
    QuataDexTheme(fontScale = 1.0f) {
        QuotePdfPreviewDialogContent(
            fileName = "报价单 Q2026060101.pdf",
            declaredPageCount = 1,
            pages = emptyList(),
            isLoading = false,
            errorMessage = null,
            onShare = {},
            onDismiss = {},
        )
    }
}

@Composable
fun QuotePdfPreviewDialogLargeFontPreview() {
    QuataDexTheme(fontScale = 1.0f) {
        QuotePdfPreviewDialogContent(
            fileName = "报价单 Q2026060101.pdf",
            declaredPageCount = 1,
            pages = emptyList(),
            isLoading = false,
            errorMessage = null,
            onShare = {},
            onDismiss = {},
        )
    }
}
