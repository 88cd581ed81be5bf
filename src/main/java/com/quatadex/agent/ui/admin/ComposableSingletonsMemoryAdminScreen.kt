/*
 * Holds fixed composable lambdas for the memory admin screen: the title, section headings, toolbar
 * icons, empty-list messages, a pinned badge, button and field labels, and two previews. Each is a
 * val set once when the object is first used, so every caller shares the same lambda instance.
 * Lambdas with a LazyItemScope receiver can only be invoked as lazy-list item content, and
 * RowScope ones only inside a Row, such as button content. None of them takes parameters or reads
 * state other than MaterialTheme, so their output changes only with the theme.
 */
package com.quatadex.agent.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object `ComposableSingletons$MemoryAdminScreenKt` {
    val `lambda$841371931`: @Composable () -> Unit = {
        Text(text = "记忆与事实管理")
    }

    /**
     * The Chinese content description ("return to the admin page") is what accessibility services
     * announce for the back arrow.
     */
    val `lambda$1330936251`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "返回管理员页",
        )
    }

    val `lambda$-1691696518`: @Composable () -> Unit = {
        Text(text = "全局记忆")
    }

    /**
     * The Chinese description says this icon refreshes the snapshot preview.
     */
    val `lambda$-143557236`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "刷新快照预览",
        )
    }

    val `lambda$-688929222`: @Composable () -> Unit = {
        Text(text = "变更日志")
    }

    /**
     * The four LazyItemScope texts that follow are empty-state messages, all drawn in
     * onSurfaceVariant with bodyMedium to set them apart from real entries.
     */
    val `lambda$806618826`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "当前作用域暂无记忆条目。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * The text says the global scope holds no customer hard facts and asks the user to pick a
     * specific customer above.
     */
    val `lambda$1439519155`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "全局作用域不保存客户硬事实，请在上方选择具体客户查看与编辑。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    val `lambda$-431496740`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "该客户暂无结构化硬事实。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    val `lambda$748615186`: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "暂无记忆与硬事实变更日志。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    /**
     * A small pinned badge: 6dp horizontal and 2dp vertical padding, with 2dp between the pin icon
     * and its label.
     */
    val `lambda$-1978744153`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the height is set to 14dp so that the icon sits close to the labelSmall text
            // beside it.
            Icon(
                imageVector = Icons.Default.PushPin,
                contentDescription = "已置顶",
                modifier = Modifier.height(14.dp),
            )
            Text(
                text = "置顶",
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }

    val `lambda$665664627`: @Composable RowScope.() -> Unit = {
        Text(text = "编辑")
    }

    /**
     * The error colour marks delete as a destructive action, unlike the plain edit label.
     */
    val `lambda$-628277537`: @Composable RowScope.() -> Unit = {
        Text(
            text = "删除",
            color = MaterialTheme.colorScheme.error,
        )
    }

    /**
     * This has the same text as the earlier edit label but is a separate instance, so changing one
     * leaves the other unchanged.
     */
    val `lambda$-1877856177`: @Composable RowScope.() -> Unit = {
        Text(text = "编辑")
    }

    /**
     * The label means "revert single entry".
     */
    val `lambda$-1835744771`: @Composable RowScope.() -> Unit = {
        Text(text = "撤销单条")
    }

    val `lambda$-397572425`: @Composable () -> Unit = {
        Text(text = "记忆内容")
    }

    val `lambda$-556236410`: @Composable RowScope.() -> Unit = {
        Text(text = "保存")
    }

    val `lambda$1365359319`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * The "current value" and "unit (optional)" labels here sit apart from the memory-content
     * label and have their own save and cancel pair.
     */
    val `lambda$-1538967014`: @Composable () -> Unit = {
        Text(text = "当前值")
    }

    val `lambda$1227373379`: @Composable () -> Unit = {
        Text(text = "单位（选填）")
    }

    val `lambda$-549169057`: @Composable RowScope.() -> Unit = {
        Text(text = "保存")
    }

    val `lambda$1253945840`: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    // Preview content with no-op callbacks and the default modifier.
    val `lambda$-1166269197`: @Composable () -> Unit = {
        MemoryAdminContent(
            previewMemoryAdminState,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }

    /**
     * Matches the preceding preview; the ten empty lambdas are passed by position, so their count
     * and order must match the callback parameters of MemoryAdminContent.
     */
    val `lambda$1451661024`: @Composable () -> Unit = {
        MemoryAdminContent(
            previewMemoryAdminState,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}
