/*
 * Renders the app-update prompt from a single UpdateDialogUiState, either as a real AlertDialog
 * (UpdateDialog) or as a plain card with the same look (UpdateDialogCardContent). Both share the
 * body and primary-button composables. The state's phase picks the primary button and decides
 * which progress, success or error blocks appear, while isForced together with the DOWNLOADING
 * phase decides whether the user may leave. The composables hold no state of their own: every
 * button forwards to a caller callback, and the caller advances phase, byte counts and
 * verifiedApkFile, which triggers recomposition. Byte counts are shown as megabytes with two
 * decimals.
 */
package com.quatadex.agent.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.quatadex.agent.update.UpdateManifest
import java.io.File
import java.util.Locale

/**
 * Test tags for UI tests. The primary action button reuses one tag in every phase, so a test can
 * find it whether it reads as start, retry, downloading or install.
 */
internal const val TEST_TAG_UPDATE_DIALOG = "dialog_app_update"
internal const val TEST_TAG_BTN_UPDATE_ACTION = "btn_update_primary_action"
internal const val TEST_TAG_BTN_UPDATE_DISMISS = "btn_update_dismiss"
internal const val TEST_TAG_BTN_SHOW_ROM_GUIDE = "btn_show_rom_install_guide"
internal const val TEST_TAG_PROGRESS_UPDATE_DOWNLOAD = "progress_update_download"
internal const val TEST_TAG_TEXT_UPDATE_ERROR = "text_update_error"
internal const val TEST_TAG_TEXT_UPDATE_FORCE_NOTICE = "text_update_force_notice"

/**
 * Wraps the shared pieces in a Material AlertDialog. Leaving is allowed only when the update is
 * not forced and no download is running. The same condition guards the dismiss request, the
 * dismiss button, back press and outside taps, so changing the rule means changing all four places
 * here plus the card's button row.
 */
@Composable
fun UpdateDialog(
    state: UpdateDialogUiState,
    onStartOrRetryDownload: () -> Unit,
    onInstallVerifiedApk: (File) -> Unit,
    onOpenRomGuide: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    AlertDialog(
        modifier = modifier.testTag(TEST_TAG_UPDATE_DIALOG),
        onDismissRequest = {
            if (!state.isForced && state.phase != UpdateDownloadPhase.DOWNLOADING) {
                onDismiss()
            }
        },
        confirmButton = {
            UpdateDialogConfirmButton(
                state = state,
                onStartOrRetryDownload = onStartOrRetryDownload,
                onInstallVerifiedApk = onInstallVerifiedApk
            )
        },
        dismissButton = {
            if (!state.isForced && state.phase != UpdateDownloadPhase.DOWNLOADING) {
                TextButton(
                    modifier = Modifier.testTag(TEST_TAG_BTN_UPDATE_DISMISS),
                    onClick = onDismiss
                ) {
                    Text(text = "稍后再说")
                }
            }
        },
        title = {
            Text(
                text = "${if (state.isForced) "发现必须更新的版本" else "发现新版本"} v${state.manifest.versionName}"
            )
        },
        text = {
            UpdateDialogBodyContent(
                state = state,
                onOpenRomGuide = onOpenRomGuide
            )
        },
        properties = DialogProperties(
            dismissOnBackPress = !state.isForced && state.phase != UpdateDownloadPhase.DOWNLOADING,
            dismissOnClickOutside = !state.isForced && state.phase != UpdateDownloadPhase.DOWNLOADING
        )
    )
}

/**
 * Picks the primary button from the phase. IDLE and FAILED both call onStartOrRetryDownload and
 * differ only in label. DOWNLOADING shows a disabled button so a second download cannot be
 * started, and VERIFIED hands the verified file to the installer callback.
 */
@Composable
private fun UpdateDialogConfirmButton(
    state: UpdateDialogUiState,
    onStartOrRetryDownload: () -> Unit,
    onInstallVerifiedApk: (File) -> Unit
) {
    when (state.phase) {
        UpdateDownloadPhase.IDLE,
        UpdateDownloadPhase.FAILED -> Button(
            modifier = Modifier.testTag(TEST_TAG_BTN_UPDATE_ACTION),
            onClick = onStartOrRetryDownload
        ) {
            Text(text = if (state.phase == UpdateDownloadPhase.FAILED) "重试下载" else "立即更新")
        }

        UpdateDownloadPhase.DOWNLOADING -> Button(
            modifier = Modifier.testTag(TEST_TAG_BTN_UPDATE_ACTION),
            onClick = {},
            enabled = false
        ) {
            Text(text = "下载中…")
        }

        UpdateDownloadPhase.VERIFIED -> {
            // Read into a local so that the null check and the call inside the click lambda see
            // the same value captured at composition.
            val apkFile = state.verifiedApkFile
            Button(
                modifier = Modifier.testTag(TEST_TAG_BTN_UPDATE_ACTION),
                onClick = {
                    if (apkFile != null) {
                        onInstallVerifiedApk(apkFile)
                    } else {
                        // When the phase says VERIFIED but no file is attached, the click falls
                        // back to starting the download again instead of doing nothing.
                        onStartOrRetryDownload()
                    }
                }
            ) {
                Text(text = "打开安装器")
            }
        }
    }
}

/**
 * Material 风格的更新对话框卡片内容。
 */
@Composable
fun UpdateDialogCardContent(
    state: UpdateDialogUiState,
    onStartOrRetryDownload: () -> Unit,
    onInstallVerifiedApk: (File) -> Unit,
    onOpenRomGuide: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The Surface takes the shape, color and elevation from AlertDialogDefaults, so the card
    // matches the dialog without being a window. It has no back-press or outside-tap handling, so
    // here the user can only leave through the dismiss button. Both previews render this card.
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
                text = "${if (state.isForced) "发现必须更新的版本" else "发现新版本"} v${state.manifest.versionName}",
                style = MaterialTheme.typography.headlineSmall,
                color = AlertDialogDefaults.titleContentColor
            )
            UpdateDialogBodyContent(state = state, onOpenRomGuide = onOpenRomGuide)
            // Buttons are right-aligned with dismiss first, matching the dialog's order. The
            // dismiss button is hidden under the same forced-or-downloading rule as in
            // UpdateDialog.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                verticalAlignment = Alignment.Top
            ) {
                if (!state.isForced && state.phase != UpdateDownloadPhase.DOWNLOADING) {
                    TextButton(
                        modifier = Modifier.testTag(TEST_TAG_BTN_UPDATE_DISMISS),
                        onClick = onDismiss
                    ) {
                        Text(text = "稍后再说")
                    }
                }
                UpdateDialogConfirmButton(
                    state = state,
                    onStartOrRetryDownload = onStartOrRetryDownload,
                    onInstallVerifiedApk = onInstallVerifiedApk
                )
            }
        }
    }
}

@Composable
fun UpdateDialogBodyContent(
    state: UpdateDialogUiState,
    onOpenRomGuide: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The body scrolls vertically so that a long changelog or stacked notices cannot push the
    // dialog buttons off screen.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The forced notice shows currentVersionCode next to manifest.minSupportedVersion.
        // isForced is taken from the state as given and is not recomputed from these numbers here.
        if (state.isForced) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(TEST_TAG_TEXT_UPDATE_FORCE_NOTICE),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.errorContainer
            ) {
                Text(
                    modifier = Modifier.padding(10.dp),
                    text = "当前版本（${state.currentVersionCode}）低于最低兼容要求（${state.manifest.minSupportedVersion}），需立即升级后继续使用。",
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        if (state.isDemoSimulated) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.tertiaryContainer
            ) {
                Text(
                    modifier = Modifier.padding(10.dp),
                    text = "演示环境：当前无真实清单快照，展示模拟 manifest。",
                    color = MaterialTheme.colorScheme.onTertiaryContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // The size suffix appears only for a positive apkSizeBytes; null or zero gives an empty
        // string. For 28,600,000 bytes the suffix is " · 27.28 MB".
        val sizeText = state.manifest.apkSizeBytes?.takeIf { it > 0L }?.let {
            " · ${formatMegabytes(it)} MB"
        }.orEmpty()
        Text(
            text = buildString {
                append("版本号：")
                append(state.manifest.versionName)
                append(" (Build ")
                append(state.manifest.versionCode)
                append(")")
                append(sizeText)
                // The publish-time line is added only when publishedAt has non-blank text.
                if (state.manifest.publishedAt.isNotBlank()) {
                    append("\n发布时间：")
                    append(state.manifest.publishedAt)
                }
            },
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        if (state.manifest.changelog.isNotBlank()) {
            Text(
                text = "更新内容：\n${state.manifest.changelog}",
                style = MaterialTheme.typography.bodyMedium
            )
        }

        // Progress is shown only while downloading. In other phases the byte counts in the state
        // are ignored, as the FAILED preview shows.
        if (state.phase == UpdateDownloadPhase.DOWNLOADING) {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // With a positive total, progress is the downloaded fraction clamped to 0..1, so
                // overshooting or negative counts cannot break the bar. For example, 12,200,000 of
                // 28,600,000 bytes gives about 0.43 with the text "11.63 / 27.28 MB". With a zero
                // or negative total the bar is indeterminate, only the downloaded amount is shown,
                // and no division by zero occurs.
                if (state.totalBytes > 0L) {
                    val progress = (state.downloadedBytes.toFloat() / state.totalBytes).coerceIn(0f, 1f)
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(TEST_TAG_PROGRESS_UPDATE_DOWNLOAD),
                        progress = { progress }
                    )
                    Text(
                        text = "已下载 ${formatMegabytes(state.downloadedBytes)} / ${formatMegabytes(state.totalBytes)} MB",
                        style = MaterialTheme.typography.labelMedium
                    )
                } else {
                    LinearProgressIndicator(
                        modifier = Modifier
                            .fillMaxWidth()
                            .testTag(TEST_TAG_PROGRESS_UPDATE_DOWNLOAD)
                    )
                    Text(
                        text = "已下载 ${formatMegabytes(state.downloadedBytes)} MB…",
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }
        }

        // The success notice depends on the phase alone, so it appears in VERIFIED even when
        // verifiedApkFile is null.
        if (state.phase == UpdateDownloadPhase.VERIFIED) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.secondaryContainer
            ) {
                Text(
                    modifier = Modifier.padding(10.dp),
                    text = "新版本安装包已下载并校验通过，点击「打开安装器」完成更新。",
                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // The error block shows for any non-blank errorMessage, whatever the phase; null or blank
        // text shows nothing.
        state.errorMessage?.takeIf { it.isNotBlank() }?.let { message ->
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(TEST_TAG_TEXT_UPDATE_ERROR),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.errorContainer
            ) {
                Text(
                    modifier = Modifier.padding(10.dp),
                    text = message,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // The ROM guide button is present in every phase, including forced updates and active
        // downloads.
        OutlinedButton(
            modifier = Modifier
                .fillMaxWidth()
                .testTag(TEST_TAG_BTN_SHOW_ROM_GUIDE),
            onClick = onOpenRomGuide
        ) {
            Text(text = "国产系统安装保活说明")
        }
    }
}

/**
 * Converts bytes to binary megabytes (divided by 1,048,576) with two decimals. Locale.US keeps the
 * decimal separator a dot whatever the device locale. For example, 12,200,000 bytes gives "11.63".
 */
private fun formatMegabytes(bytes: Long): String =
    String.format(Locale.US, "%.2f", bytes / (1024.0 * 1024.0))

/**
 * Sample manifest for the previews, built with positional arguments in UpdateManifest's
 * constructor order.
 */
internal val previewManifest = UpdateManifest(
    3,
    "1.0.2",
    2,
    "https://example.com/quatadex-1.0.2.apk",
    "a".repeat(64),
    "1. 优化报价 PDF 分页排版；\n2. 修复微信长轮询断网自动恢复提示。",
    "2026-12-05"
)

@Preview(showBackground = true, widthDp = 360, name = "标准弹窗")
@Composable
fun UpdateDialogStandardPreview() {
    // Previews an optional update after a failed download. The retry button, dismiss button and
    // error text are visible, while the byte counts stay hidden because the phase is not
    // DOWNLOADING.
    QuataDexTheme {
        UpdateDialogCardContent(
            state = UpdateDialogUiState(
                phase = UpdateDownloadPhase.FAILED,
                isForced = false,
                manifest = previewManifest,
                currentVersionCode = 1,
                downloadedBytes = 12_200_000L,
                totalBytes = 28_600_000L,
                errorMessage = "网络超时，请恢复网络后重试。"
            ),
            onStartOrRetryDownload = {},
            onInstallVerifiedApk = {},
            onOpenRomGuide = {},
            onDismiss = {}
        )
    }
}

@Preview(showBackground = true, widthDp = 360, name = "强更大字体")
@Composable
fun UpdateDialogForcedLargeFontPreview() {
    // Previews a forced update with a verified file. The forced notice and success notice show and
    // the dismiss button is hidden. The file is only displayed-state data here and is never
    // opened.
    QuataDexTheme {
        UpdateDialogCardContent(
            state = UpdateDialogUiState(
                phase = UpdateDownloadPhase.VERIFIED,
                isForced = true,
                manifest = previewManifest,
                currentVersionCode = 1,
                verifiedApkFile = File("quatadex-update.apk")
            ),
            onStartOrRetryDownload = {},
            onInstallVerifiedApk = {},
            onOpenRomGuide = {},
            onDismiss = {}
        )
    }
}
