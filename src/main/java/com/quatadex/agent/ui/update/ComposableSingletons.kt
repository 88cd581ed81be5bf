/*
 * Holds prebuilt composable lambdas as fields of two objects, one for the ROM install guide sheet
 * and one for the update dialog. Each field is built once, when its object is first initialized,
 * so passing a field as a slot argument hands over the same lambda instance every time. The
 * lambdas run only when invoked inside composition, and the theme colors and typography they use
 * are read at that point. In each object, the last fields are previews that render the full
 * content composable with empty callbacks and 16dp padding.
 */
package com.quatadex.agent.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Shared composable lambdas used by the ROM install guide sheet and its previews. */
internal object `ComposableSingletons$RomInstallGuideSheetKt` {
    /**
     * The RowScope receiver lets this label go into a Row-scoped slot, such as a Material3
     * button's content.
     */
    val `lambda$_1439612602`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "去开启安装权限")
    }

    val `lambda$_1025800361`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "关闭")
    }

    val `lambda$_254528334`: @Composable (() -> Unit) = @Composable {
        // Puts an 8dp gap between the security icon and the heading text, with both centered
        // vertically.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The tint comes from the primary color of the theme active at composition, so it
            // follows light and dark schemes.
            Icon(imageVector = Icons.Default.Security, contentDescription = "应用安装拦截指引", tint = MaterialTheme.colorScheme.primary)
            Text(text = "国产手机安装拦截引导")
        }
    }

    val `lambda$157555482`: @Composable (() -> Unit) = @Composable {
        // The text comes from the brand's title property, so renaming the brand changes this label
        // too.
        Text(text = RomInstallGuideBrand.XIAOMI_HYPEROS.title)
    }

    val `lambda$144433091`: @Composable (() -> Unit) = @Composable {
        Text(text = RomInstallGuideBrand.OPPO_COLOROS.title)
    }

    /**
     * The 2dp Spacer comes before the label, so the text is offset slightly from the start of the
     * row.
     */
    val `lambda$_1965393344`: @Composable (RowScope.() -> Unit) = @Composable {
        Spacer(modifier = Modifier.width(2.dp))
        Text(text = "检查“安装未知应用”系统开关")
    }

    // Preview content with no-op callbacks
    val `lambda$_1719031430`: @Composable (() -> Unit) = @Composable {
        // The empty lambdas fill both callbacks, so tapping in the preview does nothing.
        RomInstallGuideContent(RomInstallGuideBrand.XIAOMI_HYPEROS, {}, {}, Modifier.padding(16.dp))
    }

    val `lambda$_2340647`: @Composable (() -> Unit) = @Composable {
        RomInstallGuideContent(RomInstallGuideBrand.OPPO_COLOROS, {}, {}, Modifier.padding(16.dp))
    }
}

/** Shared composable lambdas used by the update dialog and its previews. */
internal object `ComposableSingletons$UpdateDialogKt` {
    val `lambda$2130220208`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "稍后再说")
    }

    val `lambda$_257554524`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "下载校验中…")
    }

    val `lambda$821987523`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "校验通过 · 立即安装")
    }

    val `lambda$_794861282`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "稍后再说")
    }

    val `lambda$_1798857285`: @Composable (() -> Unit) = @Composable {
        // onTertiaryContainer is the Material color meant for text on a tertiaryContainer
        // background.
        Text(
            text = "当前为调试演示模拟更新（未配置真实 version.json URL）。",
            modifier = Modifier.padding(8.dp),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.labelMedium
        )
    }

    val `lambda$473909656`: @Composable (() -> Unit) = @Composable {
        Text(
            text = "SHA-256 完整性校验已通过，请点击“立即安装”。若手机系统弹窗拦截，请查看下方安装引导。",
            modifier = Modifier.padding(10.dp),
            color = MaterialTheme.colorScheme.onSecondaryContainer,
            style = MaterialTheme.typography.bodySmall
        )
    }

    val `lambda$_1368065898`: @Composable (RowScope.() -> Unit) = @Composable {
        Text(text = "查看小米 / OPPO 安装拦截引导")
    }

    // Preview of the dialog while a download is in progress
    val `lambda$1638175691`: @Composable (() -> Unit) = @Composable {
        // 12582912 of 25165824 bytes is 12 MiB of 24 MiB, so this preview shows the download half
        // done.
        UpdateDialogCardContent(UpdateDialogUiState(previewManifest, false, 2, phase = UpdateDownloadPhase.DOWNLOADING, downloadedBytes = 12582912L, totalBytes = 25165824L), {}, {}, {}, {}, Modifier.padding(16.dp))
    }

    // Preview of the dialog before any download has started
    val `lambda$1132099881`: @Composable (() -> Unit) = @Composable {
        // Byte counts are omitted here, so the IDLE preview uses the state's declared defaults for
        // them.
        UpdateDialogCardContent(UpdateDialogUiState(previewManifest, true, 1, phase = UpdateDownloadPhase.IDLE), {}, {}, {}, {}, Modifier.padding(16.dp))
    }
}
