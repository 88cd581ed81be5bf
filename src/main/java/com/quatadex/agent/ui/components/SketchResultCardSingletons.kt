/*
 * Stores composable lambdas as top-level values so they can be passed into content slots. The ones
 * with a RowScope receiver fit Button and TextButton content, each laying out an optional icon, a
 * fixed-width spacer and a label in a row. The preview lambdas render SketchResultCard and
 * SketchFullscreenPreviewContent from previewSketchSample, with callbacks that do nothing.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// SketchResultCard 及其全屏预览中 Button / TextButton 等用作 `content` slot 的共享 lambda。

internal val buttonShareContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "分享意向图到微信",
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(6.dp))
    Text("发到微信")
}

/**
 * Uses a 4dp gap beside the 16dp icon, narrower than the 6dp gap in buttonShareContent.
 */
internal val textButtonZoomContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        imageVector = Icons.Default.ZoomIn,
        contentDescription = "放大查看",
        modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text("放大看")
}

/**
 * Text only, with no icon, so the label is the only content in the row.
 */
internal val textButtonRestoreContent: @Composable (RowScope.() -> Unit) = {
    Text("还原 1x")
}

/**
 * Has no RowScope receiver, so it fits slots that take a plain composable.
 */
internal val closeIconContent: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Close, contentDescription = "关闭全屏预览")
}

/**
 * Uses an 18dp icon and an 8dp gap, both larger than in buttonShareContent.
 */
internal val buttonFullscreenShareContent: @Composable (RowScope.() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Share,
        contentDescription = "全屏分享到微信",
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text("分享到微信")
}

/**
 * The empty share and fullscreen callbacks mean taps in the preview change nothing.
 */
@Suppress("ktlint:standard:property-naming", "detekt:function-naming")
internal val previewCardContent: @Composable () -> Unit = {
    val sample = previewSketchSample
    SketchResultCard(
        display = sample,
        onShareToWechat = {},
        onFullscreen = {},
        modifier = Modifier.padding(12.dp),
    )
}

/**
 * Builds the same card, with the same sample, padding and callbacks, as previewCardContent.
 */
@Suppress("ktlint:standard:property-naming", "detekt:function-naming")
internal val previewCardAltContent: @Composable () -> Unit = {
    val sample = previewSketchSample
    SketchResultCard(
        display = sample,
        onShareToWechat = {},
        onFullscreen = {},
        modifier = Modifier.padding(12.dp),
    )
}

/**
 * A fixed 640dp height gives the fullscreen layout a set height when it is previewed.
 */
@Suppress("ktlint:standard:property-naming", "detekt:function-naming")
internal val fullscreenPreviewContent: @Composable () -> Unit = {
    val sample = previewSketchSample
    SketchFullscreenPreviewContent(
        display = sample,
        onClose = {},
        onShareToWechat = {},
        modifier = Modifier.height(640.dp),
    )
}

/**
 * Builds the same call as fullscreenPreviewContent.
 */
@Suppress("ktlint:standard:property-naming", "detekt:function-naming")
internal val fullscreenPreviewAltContent: @Composable () -> Unit = {
    val sample = previewSketchSample
    SketchFullscreenPreviewContent(
        display = sample,
        onClose = {},
        onShareToWechat = {},
        modifier = Modifier.height(640.dp),
    )
}
