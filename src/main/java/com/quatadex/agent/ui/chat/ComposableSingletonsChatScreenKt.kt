/*
 * Holds the chat screen's fixed Compose fragments as top-level lambdas: button labels, icons, hint
 * and badge texts, a list spacer, and sample renders of the chat screen, the tool progress capsule
 * and the history search dialog. Each lambda is built once at file load, so callers pass the same
 * instance into a slot on every recomposition. The receiver type decides the slot: `RowScope`
 * lambdas fit button content, the `LazyItemScope` one fits a lazy list item, and plain lambdas fit
 * icon, label or placeholder slots.
 */
package com.quatadex.agent.ui.chat

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Brush
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.quatadex.agent.R

/**
 * A `RowScope` receiver means it can only be invoked inside a row-shaped slot, such as a Material
 * button's content lambda.
 */
internal val confirmWriteButtonText: @Composable RowScope.() -> Unit = {
    Text("确认写入")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("取消")
}

internal val confirmWriteLibraryText: @Composable () -> Unit = {
    Text("确认写入共享资料库")
}

/**
 * No tint or size is given, so the icon takes the Material3 defaults: 24dp and the enclosing
 * `LocalContentColor`.
 */
internal val menuIcon: @Composable () -> Unit = {
    Icon(
    imageVector = Icons.Default.Menu,
    contentDescription = "打开客户列表",
    )
}

internal val searchHistoryIcon: @Composable () -> Unit = {
    Icon(
    imageVector = Icons.Default.Search,
    contentDescription = "搜索聊天记录",
    )
}

/**
 * `stringResource` reads Android resources, so this lambda needs a composition that has a resource
 * context, as preview and runtime both do.
 */
internal val demoBadgeText: @Composable () -> Unit = {
    Text(
    text = stringResource(R.string.chat_demo_badge),
    modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
    )
}

internal val goToSettingsText: @Composable RowScope.() -> Unit = {
    Text(
    text = "去设置",
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * The `Box` gets an empty `Modifier`, so it wraps the 13dp icon, and the caller's slot decides its
 * size and background.
 */
internal val removeImageBox: @Composable () -> Unit = {
    Box(
    modifier = Modifier,
    contentAlignment = Alignment.Center,
    ) {
    // The tint is the surface color, so the cross stands out only on a container color that
    // differs from surface.
    Icon(
    imageVector = Icons.Default.Close,
    contentDescription = "移除图片",
    modifier = Modifier.size(13.dp),
    tint = MaterialTheme.colorScheme.surface,
    )
    }
}

internal val gotItText: @Composable RowScope.() -> Unit = {
    Text("知道了")
}

internal val enableText: @Composable RowScope.() -> Unit = {
    Text("去开启")
}

/**
 * Shows the same text as `closeDialogButtonText`; the two are separate instances.
 */
internal val closeButtonText: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

internal val loadOlderText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.chat_load_older))
}

/**
 * Gives a fixed 6dp vertical gap when placed as its own item in a lazy list.
 */
internal val listItemSpacer: @Composable LazyItemScope.() -> Unit = {
    Spacer(Modifier.height(6.dp))
}

internal val scrollToBottomIcon: @Composable () -> Unit = {
    Icon(
    imageVector = Icons.Default.KeyboardArrowDown,
    contentDescription = "回到底部",
    modifier = Modifier.size(20.dp),
    )
}

/**
 * A null `contentDescription` makes screen readers skip this icon, so any spoken label must come
 * from the surrounding item.
 */
internal val photoLibraryIcon: @Composable () -> Unit = {
    Icon(
    imageVector = Icons.Default.PhotoLibrary,
    contentDescription = null,
    modifier = Modifier.size(22.dp),
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val brushIcon: @Composable () -> Unit = {
    Icon(
    imageVector = Icons.Default.Brush,
    contentDescription = null,
    modifier = Modifier.size(22.dp),
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

internal val addImageIcon: @Composable () -> Unit = {
    Icon(
    imageVector = Icons.Default.Add,
    contentDescription = "添加图片或画图",
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * The label is dimmed to 72% of `onSurfaceVariant`, and any hint longer than one line is cut off
 * with an ellipsis.
 */
internal val chatInputHintText: @Composable () -> Unit = {
    Text(
    text = stringResource(R.string.chat_input_hint),
    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.72f),
    maxLines = 1,
    overflow = TextOverflow.Ellipsis,
    )
}

internal val micIcon: @Composable () -> Unit = {
    Icon(
    imageVector = Icons.Default.Mic,
    contentDescription = "按住说话",
    tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * No tint is set, so the icon takes the content color of the button that hosts it; the send icon
 * below works the same way at the same 20dp size.
 */
internal val stopGeneratingIcon: @Composable () -> Unit = {
    Icon(
    imageVector = Icons.Default.Stop,
    contentDescription = "停止生成",
    modifier = Modifier.size(20.dp),
    )
}

internal val sendMessageIcon: @Composable () -> Unit = {
    Icon(
    imageVector = Icons.Default.ArrowUpward,
    contentDescription = "发送消息",
    modifier = Modifier.size(20.dp),
    )
}

// State plus the twelve leading callbacks; the third callback receives the input text.
internal val chatScreenPreview: @Composable () -> Unit = {
    ChatScreenContent(
    previewChatState,
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    )
}

/**
 * Same arguments as `chatScreenPreview`, with every callback a no-op, so it renders the same
 * state.
 */
internal val chatScreenPreviewSecond: @Composable () -> Unit = {
    ChatScreenContent(
    previewChatState,
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    )
}

/**
 * Same arguments as the other chat screen previews.
 */
internal val chatScreenPreviewThird: @Composable () -> Unit = {
    ChatScreenContent(
    previewChatState,
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    )
}

/**
 * Same arguments as the other chat screen previews.
 */
internal val chatScreenPreviewFourth: @Composable () -> Unit = {
    ChatScreenContent(
    previewChatState,
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    { },
    )
}

/**
 * `animateLabel = true` renders the label in its animated form, and the click handler does
 * nothing, so this only shows the capsule's look.
 */
internal val toolProgressCapsule: @Composable () -> Unit = {
    ToolProgressCapsule(
    label = "正在翻阅张总档案…",
    detail = "检索 01_客户档案/1/ 历史报价与沟通记录",
    animateLabel = true,
    onClick = { },
    modifier = Modifier.padding(12.dp),
    )
}

/**
 * Identical arguments to `toolProgressCapsule`.
 */
internal val toolProgressCapsuleAlt: @Composable () -> Unit = {
    ToolProgressCapsule(
    label = "正在翻阅张总档案…",
    detail = "检索 01_客户档案/1/ 历史报价与沟通记录",
    animateLabel = true,
    onClick = { },
    modifier = Modifier.padding(12.dp),
    )
}

internal val searchHistoryTitleText: @Composable () -> Unit = {
    Text("搜索聊天记录")
}

internal val searchIcon: @Composable () -> Unit = {
    Icon(
    imageVector = Icons.Default.Search,
    contentDescription = "搜索",
    )
}

internal val enterKeywordText: @Composable () -> Unit = {
    Text("输入关键词")
}

internal val closeDialogButtonText: @Composable RowScope.() -> Unit = {
    Text("关闭")
}

/**
 * With `isSearching = false`, the dialog is drawn with the preview hits rather than in a searching
 * state, and every callback is a no-op.
 */
internal val historySearchDialogPreview: @Composable () -> Unit = {
    HistorySearchDialogContent(
    conversationTitle = "瓷砖",
    results = previewSearchHits,
    isSearching = false,
    onSearch = { },
    onOpenResult = { },
    onClose = { },
    )
}

/**
 * Identical arguments to `historySearchDialogPreview`.
 */
internal val historySearchDialogPreviewAlt: @Composable () -> Unit = {
    HistorySearchDialogContent(
    conversationTitle = "瓷砖",
    results = previewSearchHits,
    isSearching = false,
    onSearch = { },
    onOpenResult = { },
    onClose = { },
    )
}
