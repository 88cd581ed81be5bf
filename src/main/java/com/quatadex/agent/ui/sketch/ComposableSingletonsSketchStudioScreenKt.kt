/*
 * Holds fixed composable lambdas for the sketch studio screen: the title and back arrow, text
 * labels, icon-and-label button contents, a prompt placeholder, two 22dp avatar-style icons and a
 * close badge for removing a photo. It also holds four preview entries that render
 * SketchStudioContent with previewSampleUiState and seventeen no-op callbacks. Each val is created
 * once, when the object is initialised, so every caller that references one passes the same lambda
 * instance on every composition. None of them take arguments or keep state. The RowScope ones can
 * only be passed to slots that supply a Row receiver, such as button content.
 */
package com.quatadex.agent.ui.sketch

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quatadex.agent.sketch.SketchHistoryRecord

/**
 * Shared composable lambdas of the sketch studio screen and its previews.
 */
public object ComposableSingletonsSketchStudioScreenKt {
    /**
     * The fontWeight argument overrides the weight carried by titleMedium, so the title is always
     * semi-bold. Its size and line height still come from the theme's typography.
     */
    internal val titleText: @Composable () -> Unit = {
        Text(
            text = "画装修意向图",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }

    /**
     * The content description lets screen readers announce this icon-only back action. The
     * AutoMirrored variant flips the arrow in right-to-left layouts.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回",
        )
    }

    internal val noClientMenuText: @Composable () -> Unit = {
        Text(text = "不存客户")
    }

    /**
     * The RowScope receiver matches button-style content slots, which lay their children out in a
     * row; this one holds only text.
     */
    internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * copy(alpha = 0.72f) keeps the theme's onSurfaceVariant hue but draws it at 72% opacity. The
     * sample prompt therefore reads fainter than typed text, marking it as a hint.
     */
    internal val promptPlaceholder: @Composable () -> Unit = {
        Text(
            text = "例如：双眼皮无主灯吊顶，通铺浅灰柔光砖",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
        )
    }

    /**
     * The row lays out the 17dp icon, a 6dp spacer and the label from left to right. The icon has
     * no description because the label beside it already names the action.
     */
    internal val shareWeChatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Share,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Spacer(
            modifier = Modifier.width(6.dp),
        )
        Text(text = "发微信")
    }

    internal val sendToChatButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Spacer(
            modifier = Modifier.width(6.dp),
        )
        Text(text = "发到对话")
    }

    /**
     * This uses the same icon-and-label layout as the other buttons, but with a 4dp gap instead of
     * 6dp, so the icon and text sit slightly closer together.
     */
    internal val refineButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.Tune,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
        )
        Spacer(
            modifier = Modifier.width(4.dp),
        )
        Text(text = "接着改")
    }

    /**
     * At 22dp this icon is larger than the 17dp button icons. It is tinted with primary, while
     * personIcon uses onSurfaceVariant, so the two read differently at the same size.
     */
    internal val sparkleIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.AutoAwesome,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.primary,
        )
    }

    internal val personIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Person,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }

    /**
     * Unlike the share and send contents, this icon has a description that matches its visible
     * label.
     */
    internal val takeSitePhotoButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.CameraAlt,
            contentDescription = "拍现场照",
            modifier = Modifier.size(17.dp),
        )
        Spacer(
            modifier = Modifier.width(6.dp),
        )
        Text(text = "拍现场照")
    }

    internal val pickPhotosButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.PhotoLibrary,
            contentDescription = "选照片",
            modifier = Modifier.size(17.dp),
        )
        Spacer(
            modifier = Modifier.width(6.dp),
        )
        Text(text = "选照片")
    }

    /**
     * The Box has no size modifier, so it wraps the 14dp icon and centres it. Callers supply any
     * background, shape or click handling.
     */
    internal val removePhotoIcon: @Composable () -> Unit = {
        Box(
            contentAlignment = Alignment.Center,
        ) {
            // The white tint is fixed rather than taken from the colour scheme, so it stays the
            // same in light and dark themes.
            Icon(
                imageVector = Icons.Filled.Close,
                contentDescription = "移除现场图",
                modifier = Modifier.size(14.dp),
                tint = Color.White,
            )
        }
    }

    // Preview content: sample state with no-op callbacks; the last two parameters keep their defaults.
    internal val lambda_1423054692: @Composable () -> Unit = {
        SketchStudioContent(
            previewSampleUiState,
            remember { { } },
            remember { { _: Long -> } },
            remember { { } },
            remember { { } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { } },
            remember { { _: Boolean -> } },
            remember { { } },
            remember { { } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
        )
    }

    /**
     * This passes the same sample state and no-op callbacks as lambda_1423054692, argument for
     * argument. Each remember keeps its callback as one instance across recompositions, so
     * SketchStudioContent receives unchanged arguments.
     */
    internal val lambda_1662629315: @Composable () -> Unit = {
        SketchStudioContent(
            previewSampleUiState,
            remember { { } },
            remember { { _: Long -> } },
            remember { { } },
            remember { { } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { } },
            remember { { _: Boolean -> } },
            remember { { } },
            remember { { } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
        )
    }

    /**
     * This is identical to the other preview lambdas. Any change to SketchStudioContent's
     * parameter order or count must be made in all four.
     */
    internal val lambda_1880477227: @Composable () -> Unit = {
        SketchStudioContent(
            previewSampleUiState,
            remember { { } },
            remember { { _: Long -> } },
            remember { { } },
            remember { { } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { } },
            remember { { _: Boolean -> } },
            remember { { } },
            remember { { } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
        )
    }

    /**
     * This is the last of the four identical preview entries. It also relies on
     * previewSampleUiState, so that sample is what each preview shows.
     */
    internal val lambda_1398771025: @Composable () -> Unit = {
        SketchStudioContent(
            previewSampleUiState,
            remember { { } },
            remember { { _: Long -> } },
            remember { { } },
            remember { { } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { _: String -> } },
            remember { { } },
            remember { { _: Boolean -> } },
            remember { { } },
            remember { { } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
            remember { { _: SketchHistoryRecord -> } },
        )
    }
}
