/*
 * Holds reusable composable lambdas for the quote PDF preview dialog: a close icon, a close button
 * label, a share button row, and two sample renderings of QuotePdfPreviewDialogContent. Each
 * lambda is created once in this object, so every caller shares the same instance. The two samples
 * differ only in isLoading.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsQuotePdfPreviewDialog {

  @JvmField
  val closeIcon: @Composable () -> Unit = @Composable {
    Icon(
      imageVector = Icons.Default.Close,
      contentDescription = "关闭 PDF 预览",
    )
  }

  @JvmField
  val closeButtonText: @Composable (RowScope.() -> Unit) = @Composable {
    Text("关闭")
  }

  @JvmField
  val shareButtonContent: @Composable (RowScope.() -> Unit) = @Composable {
    // No description is needed because the Text after it already labels the button.
    Icon(
      imageVector = Icons.Default.Share,
      contentDescription = null,
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("分享 PDF 到微信")
  }

  @JvmField
  val previewContent: @Composable () -> Unit = @Composable {
    // Two declared pages with an empty list, no loading and no error show the idle state with
    // nothing rendered.
    QuotePdfPreviewDialogContent(
      fileName = "示例客户_报价单_20261128.pdf",
      declaredPageCount = 2,
      pages = listOf(),
      isLoading = false,
      errorMessage = null,
      onShare = {},
      onDismiss = {},
    )
  }

  @JvmField
  val previewContentAlt: @Composable () -> Unit = @Composable {
    // Same arguments with isLoading true, for the loading state.
    QuotePdfPreviewDialogContent(
      fileName = "示例客户_报价单_20261128.pdf",
      declaredPageCount = 2,
      pages = listOf(),
      isLoading = true,
      errorMessage = null,
      onShare = {},
      onDismiss = {},
    )
  }
}
