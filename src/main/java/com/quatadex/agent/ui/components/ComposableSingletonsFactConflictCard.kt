/*
 * Holds fixed composable lambdas in a single object, so every read of a val returns the same
 * lambda instance. Two render FactConflictCard with previewConflictItem, two render
 * MissedMemorySaveBanner with a hard-coded signal, and three supply small slot contents: a close
 * icon and two text labels.
 */
package com.quatadex.agent.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quatadex.agent.memory.MissedMemorySaveSignal

internal object `ComposableSingletons$FactConflictCardKt` {
    /**
     * Both card lambdas pass empty callbacks, so tapping either action changes nothing.
     */
    internal val `lambda$1547513278`: @Composable () -> Unit = {
        FactConflictCard(
            item = previewConflictItem,
            onReplacePrevious = {},
            onKeepExisting = {},
            modifier = Modifier.padding(16.dp),
        )
    }

    internal val `lambda$1830366939`: @Composable () -> Unit = {
        FactConflictCard(
            item = previewConflictItem,
            onReplacePrevious = {},
            onKeepExisting = {},
            modifier = Modifier.padding(16.dp),
        )
    }

    /**
     * The signal is built inside the lambda, so each composition creates a new
     * MissedMemorySaveSignal with the same fixed fields. Dismissing does nothing.
     */
    internal val `lambda$_1067340779`: @Composable () -> Unit = {
        MissedMemorySaveBanner(
            signal = MissedMemorySaveSignal(
                id = 1L,
                conversationId = 20L,
                message = "好的，我已经记住了您说的预算 20 万。",
                createdAtEpochMillis = 1764300000000L,
            ),
            onDismiss = {},
        )
    }

    internal val `lambda$_1920697500`: @Composable () -> Unit = {
        MissedMemorySaveBanner(
            signal = MissedMemorySaveSignal(
                id = 1L,
                conversationId = 20L,
                message = "好的，我已经记住了您说的预算 20 万。",
                createdAtEpochMillis = 1764300000000L,
            ),
            onDismiss = {},
        )
    }

    /**
     * The tint is read from MaterialTheme when this composes, so it follows the current theme.
     */
    internal val `lambda$169447201`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭记忆提醒",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onTertiaryContainer,
        )
    }

    /**
     * The RowScope receiver means this can only be invoked inside a Row-based slot. The label
     * below sets no color, so it takes the slot's content color.
     */
    internal val `lambda$_2119541302`: @Composable RowScope.() -> Unit = {
        Text(
            text = "保留原来的",
            color = MaterialTheme.colorScheme.onTertiaryContainer,
        )
    }

    internal val `lambda$230523517`: @Composable RowScope.() -> Unit = {
        Text(text = "改用新的")
    }
}
