/*
 * Holds fixed pieces of composable content for the admin screen: button labels, text-field labels,
 * titles, icons, dialog text and preview setups. Each property is set once, when the object is
 * first used, so callers get the same lambda instance every time rather than a new one on each
 * recomposition. Properties typed RowScope.() -> Unit fit slots that run inside a Row, such as
 * Material3 button content, while the () -> Unit ones fit label, title and icon slots. No property
 * takes arguments or holds state.
 */
package com.quatadex.agent.ui.admin

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.quatadex.agent.R

internal object `ComposableSingletons$AdminScreenKt` {
  /**
   * Label meaning "confirm and continue organizing". It sits with a "not now" label and a title
   * about a large batch background organizing run, which together read as a confirm or decline
   * choice.
   */
  internal val `lambda$1062370520`: @Composable RowScope.() -> Unit = {
    Text("确认继续整理")
  }

  internal val `lambda$-800897879`: @Composable RowScope.() -> Unit = {
    Text("暂不处理")
  }

  internal val `lambda$-107176636`: @Composable () -> Unit = {
    Text("确认执行大批量后台整理")
  }

  /**
   * Read through stringResource at composition time, so the title follows the current locale,
   * unlike the fixed Chinese literals around it.
   */
  internal val `lambda$-543229863`: @Composable () -> Unit = {
    Text(stringResource(R.string.admin_title))
  }

  /**
   * The content description, "back to settings", is what accessibility services announce. The
   * AutoMirrored variant of the arrow flips in right-to-left layouts.
   */
  internal val `lambda$1292300537`: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回设置")
  }

  internal val `lambda$430697291`: @Composable RowScope.() -> Unit = {
    Text("一键填入随想标准档")
  }

  internal val `lambda$941453122`: @Composable RowScope.() -> Unit = {
    Text("重置熔断状态")
  }

  internal val `lambda$-730687346`: @Composable () -> Unit = {
    Text("主节点 Base URL（首选）")
  }

  internal val `lambda$-1114504763`: @Composable () -> Unit = {
    Text("备用节点 Base URL（自动切换）")
  }

  /**
   * Up and down arrows, labelled "move up rank" and "move down rank", for changing an item's
   * position in an ordered list.
   */
  internal val `lambda$-1893113194`: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowUpward, contentDescription = "上移顺位")
  }

  internal val `lambda$-2132778049`: @Composable () -> Unit = {
    Icon(Icons.Default.ArrowDownward, contentDescription = "下移顺位")
  }

  /**
   * The label warns that model IDs are case-sensitive.
   */
  internal val `lambda$1487667582`: @Composable () -> Unit = {
    Text("模型 ID（区分大小写）")
  }

  internal val `lambda$2096925574`: @Composable () -> Unit = {
    Text("阿里千问 ASR 模型 ID")
  }

  internal val `lambda$1013388615`: @Composable () -> Unit = {
    Text("阿里千问 TTS 模型 ID")
  }

  internal val `lambda$-70148344`: @Composable () -> Unit = {
    Text("GPT 生图/改图模型 ID")
  }

  /**
   * These action labels are resource-backed, so they follow the locale, as the screen title does.
   */
  internal val `lambda$273693796`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.admin_save_relay))
  }

  internal val `lambda$-1902518565`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.admin_save_thresholds))
  }

  internal val `lambda$1120014274`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.admin_export_config))
  }

  internal val `lambda$-1420899776`: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.admin_import_config))
  }

  /**
   * Field label for the URL of the app update manifest, a version.json file.
   */
  internal val `lambda$456831111`: @Composable () -> Unit = {
    Text("应用更新清单 URL（version.json）")
  }

  internal val `lambda$-895914017`: @Composable RowScope.() -> Unit = {
    Text("保存更新源 URL")
  }

  internal val `lambda$-700533027`: @Composable RowScope.() -> Unit = {
    Text("重建全文索引")
  }

  internal val `lambda$1721007043`: @Composable RowScope.() -> Unit = {
    Text("记忆管理")
  }

  internal val `lambda$161088762`: @Composable RowScope.() -> Unit = {
    Text("收件箱运维")
  }

  internal val `lambda$-1932463786`: @Composable RowScope.() -> Unit = {
    Text("从备份恢复")
  }

  internal val `lambda$1187699256`: @Composable RowScope.() -> Unit = {
    Text("立即整理队列")
  }

  /**
   * Budget field labels: a daily image cap for vision, a daily token cap, a maximum number of PDF
   * text pages and a cap on scanned PDF pages to recognize.
   */
  internal val `lambda$-1084282279`: @Composable () -> Unit = {
    Text("每日视觉图片上限")
  }

  internal val `lambda$-538854832`: @Composable () -> Unit = {
    Text("每日 Token 上限")
  }

  internal val `lambda$-713213606`: @Composable () -> Unit = {
    Text("PDF 最大文本页数")
  }

  internal val `lambda$-167786159`: @Composable () -> Unit = {
    Text("PDF 扫描识别页上限")
  }

  internal val `lambda$1374454996`: @Composable RowScope.() -> Unit = {
    Text("保存 Stage 2 预算上限")
  }

  internal val `lambda$-1954807110`: @Composable RowScope.() -> Unit = {
    Text("一键重试")
  }

  internal val `lambda$-1836275053`: @Composable () -> Unit = {
    Text("导出配置 JSON")
  }

  /**
   * Passphrase used to encrypt the exported configuration JSON.
   */
  internal val `lambda$-846495425`: @Composable () -> Unit = {
    Text("加密口令")
  }

  internal val `lambda$896280986`: @Composable RowScope.() -> Unit = {
    Text("生成 JSON")
  }

  internal val `lambda$946892835`: @Composable RowScope.() -> Unit = {
    Text("复制 JSON")
  }

  internal val `lambda$-1103196914`: @Composable RowScope.() -> Unit = {
    Text("关闭")
  }

  internal val `lambda$611079291`: @Composable () -> Unit = {
    Text("导入配置 JSON")
  }

  internal val `lambda$421079242`: @Composable () -> Unit = {
    Text("配置 JSON 内容")
  }

  /**
   * The label says the passphrase is required when the imported JSON contains encrypted keys.
   */
  internal val `lambda$-1107547661`: @Composable () -> Unit = {
    Text("解密口令（若含加密密钥则必填）")
  }

  internal val `lambda$1410877199`: @Composable RowScope.() -> Unit = {
    Text("确认导入")
  }

  internal val `lambda$-1080975200`: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val `lambda$893551679`: @Composable () -> Unit = {
    Text("确认从备份恢复数据")
  }

  /**
   * Tells the user to pick a backup .zip. The manifest signature, SHA-256 and database integrity
   * are checked first, and only then is all current data overwritten and the app restarted. The
   * bodyMedium style comes from the active MaterialTheme.
   */
  internal val `lambda$928375616`: @Composable () -> Unit = {
    Text(
        "选择本机或下载目录中的 DreamFlutter Mobile 备份 .zip 文件。\n\n系统会先校验清单签名、SHA-256 与数据库完整性；通过后将覆盖当前全部客户档案、对话记录、记忆与资料库，并自动重启应用。",
        style = MaterialTheme.typography.bodyMedium
    )
  }

  /**
   * Text identical to other properties here, such as the three "cancel" labels, is still kept as a
   * separate instance.
   */
  internal val `lambda$-82516949`: @Composable RowScope.() -> Unit = {
    Text("选择备份文件")
  }

  internal val `lambda$-20529990`: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val `lambda$-140643463`: @Composable RowScope.() -> Unit = {
    Text("取消")
  }

  internal val `lambda$-1744904660`: @Composable RowScope.() -> Unit = {
    Text("选择备份文件")
  }

  /**
   * Restore-confirmation card in its idle state, with isLoading false, empty callbacks and 16.dp
   * padding. An identical instance follows.
   */
  internal val `lambda$-334685756`: @Composable () -> Unit = {
    RestoreBackupConfirmDialogCardContent(
        isLoading = false,
        onConfirm = {},
        onDismiss = {},
        modifier = Modifier.padding(16.dp)
    )
  }

  internal val `lambda$2075904077`: @Composable () -> Unit = {
    RestoreBackupConfirmDialogCardContent(
        isLoading = false,
        onConfirm = {},
        onDismiss = {},
        modifier = Modifier.padding(16.dp)
    )
  }

  // Preview wiring: every callback is a no-op.
  internal val `lambda$1656194259`: @Composable () -> Unit = {
    AdminScreenContent(
        previewAdminState,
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
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        onImportConfigJson = {}
    )
  }

  /**
   * Fed previewAdminState. All arguments after the state are positional except onImportConfigJson,
   * so they depend on the parameter order of AdminScreenContent.
   */
  internal val `lambda$-631324898`: @Composable () -> Unit = {
    AdminScreenContent(
        previewAdminState,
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
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        {},
        onImportConfigJson = {}
    )
  }
}
