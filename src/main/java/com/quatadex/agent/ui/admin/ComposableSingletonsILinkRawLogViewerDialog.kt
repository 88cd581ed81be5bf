/*
 * Holds the iLink raw log viewer's fixed composable lambdas: button labels for RowScope slots, an
 * empty-list hint, and two preview bodies. Each lambda is created once, when the object
 * initializes, and every caller shares it.
 */
package com.quatadex.agent.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the iLink raw log viewer dialog and its previews. */
@kotlin.Suppress("ktlint:standard:class-naming")
internal object ComposableSingletonsILinkRawLogViewerDialog {
    val closeButton: @Composable RowScope.() -> Unit = { Text("关闭") }

    val copyAllButton: @Composable RowScope.() -> Unit = { Text("复制全部") }

    val clearLogButton: @Composable RowScope.() -> Unit = { Text("清空日志") }

    /**
     * Shown when there are no entries to list; the 12dp padding spaces the hint away from its
     * container.
     */
    val emptyHintText: @Composable () -> Unit = {
        Text(
            text = "暂无 iLink 收发报文记录（扫码或拉取更新后将显示于此）",
            modifier = Modifier.padding(12.dp),
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * Passes previewLogEntries with three no-op callbacks, so button actions in the preview do
     * nothing.
     */
    val previewContent: @Composable () -> Unit = {
        ILinkRawLogViewerContent(previewLogEntries, {}, {}, {})
    }

    /**
     * Same body as previewContent, so both previews render identical sample entries.
     */
    val previewContentAlt: @Composable () -> Unit = {
        ILinkRawLogViewerContent(previewLogEntries, {}, {}, {})
    }
}
