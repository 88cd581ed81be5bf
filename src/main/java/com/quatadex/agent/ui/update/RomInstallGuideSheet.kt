/*
 * Shows a dialog that helps users get past a phone's installer blocks when updating the app from
 * outside an app store. The dialog keeps the selected brand as local state and passes it down to a
 * stateless content composable, which sends chip taps back up through a callback. The selected
 * brand picks which card of fixed steps is shown. Both the confirm button and a button inside the
 * content call the same permission-settings callback, so the caller opens the settings screen in
 * one place.
 */
package com.quatadex.agent.ui.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.quatadex.agent.R
import com.quatadex.agent.ui.theme.QuataDexTheme

/** 自更新 ROM 安全防护指引弹窗（全静态文案） */

/** 弹窗根节点测试标签 */
const val TEST_TAG_ROM_GUIDE_SHEET = "rom_install_guide_sheet"

/** 底部按钮：跳转系统「安装未知来源应用」授权页 */
const val TEST_TAG_BTN_OPEN_INSTALL_PERMISSION = "btn_open_install_permission"

/** Chip：小米 / MIUI/HyperOS（纯净模式 / 安全守护）教程 */
const val TEST_TAG_ROM_CHIP_XIAOMI = "rom_guide_chip_xiaomi"

/** Chip：OPPO / ColorOS（应用安装器校验）教程 */
const val TEST_TAG_ROM_CHIP_OPPO = "rom_guide_chip_oppo"

/** 关闭按钮测试标签 */
const val TEST_TAG_BTN_CLOSE_ROM_GUIDE = "btn_close_rom_guide"

/**
 * 自更新 ROM 安全防护指引弹窗。
 *
 * - 全静态本地文案。
 * - Chip 品牌筛选 + 可滚动步骤卡片。
 * - 「去开启安装权限」按钮回调 [onOpenPermissionSettings]。
 */
@Composable
fun RomInstallGuideDialog(
    initialBrand: RomInstallGuideBrand = RomInstallGuideDetector.detectDefaultBrand(),
    onOpenPermissionSettings: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Keyed on initialBrand, so chip taps survive recomposition but the selection resets if the
    // caller passes a different brand. The default argument is evaluated on every call, so a
    // changing detector result would also reset it.
    var brand by remember(initialBrand) {
        mutableStateOf(initialBrand)
    }
    // Dismissing from outside the dialog and tapping the close button both go through onDismiss.
    // The caller owns visibility, so the dialog stays open until it stops composing this.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(
                onClick = onOpenPermissionSettings,
                modifier = Modifier.testTag(TEST_TAG_BTN_OPEN_INSTALL_PERMISSION)
            ) {
                Text(stringResource(R.string.rom_install_guide_open_permission))
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag(TEST_TAG_BTN_CLOSE_ROM_GUIDE)
            ) {
                Text(stringResource(R.string.rom_install_guide_close))
            }
        },
        title = { Text(stringResource(R.string.rom_install_guide_title)) },
        text = {
            RomInstallGuideContent(
                selectedBrand = brand,
                onSelectBrand = { brand = it },
                onOpenPermissionSettings = onOpenPermissionSettings
            )
        },
        modifier = modifier.testTag(TEST_TAG_ROM_GUIDE_SHEET)
    )
}

/**
 * Holds no state of its own: selectedBrand comes in from outside and taps only report a brand
 * through onSelectBrand. This lets it be hosted outside the dialog, for example in a sheet.
 */
@Composable
fun RomInstallGuideContent(
    selectedBrand: RomInstallGuideBrand,
    onSelectBrand: (RomInstallGuideBrand) -> Unit,
    onOpenPermissionSettings: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Vertical scroll keeps the last steps and the bottom button reachable when the dialog is
    // short or the font is scaled up, as in the 1.3× preview.
    Column(
        modifier = modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The intro and card texts are string literals, while chip labels and button text come
        // from resources, so only the resource strings are localized.
        Text(
            text = "企业自建更新包未上架应用商店，首次更新若遇到系统“风险拦截”或“安全守护”阻拦，请按您的手机品牌操作：",
            style = MaterialTheme.typography.bodyMedium
        )
        // FlowRow moves the second chip onto a new line when both labels don't fit, for example at
        // 320dp with a large font.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Tapping the chip that is already selected reports the same brand again and never
            // clears it, so one chip always stays selected.
            FilterChip(
                selected = selectedBrand == RomInstallGuideBrand.XIAOMI_HYPEROS,
                onClick = { onSelectBrand(RomInstallGuideBrand.XIAOMI_HYPEROS) },
                label = { Text(stringResource(R.string.rom_install_guide_chip_xiaomi)) },
                modifier = Modifier.testTag(TEST_TAG_ROM_CHIP_XIAOMI)
            )
            FilterChip(
                selected = selectedBrand == RomInstallGuideBrand.OPPO_COLOROS,
                onClick = { onSelectBrand(RomInstallGuideBrand.OPPO_COLOROS) },
                label = { Text(stringResource(R.string.rom_install_guide_chip_oppo)) },
                modifier = Modifier.testTag(TEST_TAG_ROM_CHIP_OPPO)
            )
        }
        // Each brand needs a branch here and a chip above. Adding an enum constant without a card
        // leaves this when incomplete.
        when (selectedBrand) {
            RomInstallGuideBrand.XIAOMI_HYPEROS ->
                RomGuideStepCard(
                    title = "小米 MIUI / 澎湃 HyperOS（安全守护 / 纯净模式）",
                    steps = listOf(
                        "1. 先点下方「去开启安装权限」，打开“允许来自此来源的应用”。",
                        "2. 弹出系统安装器若出现“安全守护拦截 / 风险提示”，点击底部的【了解风险】或【单次授权安装】。",
                        "3. 若仍无法点击继续，可进入手机「设置 → 应用设置 → 纯净模式（或安全守护）」，选择“允许本次继续安装”或暂时关闭纯净模式，更新完成后再开启。"
                    )
                )

            RomInstallGuideBrand.OPPO_COLOROS ->
                RomGuideStepCard(
                    title = "OPPO / 一加 / 真我 ColorOS（应用安装器校验）",
                    steps = listOf(
                        "1. 先点下方「去开启安装权限」，开启“允许安装未知来源应用”。",
                        "2. 进入系统“应用安装器”页面后，若提示“发现未知来源安装包”，点击【继续安装】。",
                        "3. 根据提示输入手机锁屏密码或欢太账号密码完成安全验证，即可正常覆盖升级（不会丢失已有客户档案与聊天记录）。"
                    )
                )
        }
        // A second route to the same callback as the confirm button, placed right after the steps
        // that tell the user to tap it.
        OutlinedButton(
            onClick = onOpenPermissionSettings,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text(stringResource(R.string.rom_install_guide_open_permission))
        }
    }
}

/**
 * Prints the steps in list order; the "1." to "3." numbering is part of each string and is not
 * generated. An empty list shows only the title.
 */
@Composable
private fun RomGuideStepCard(title: String, steps: List<String>) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainerLow
        )
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.primary
            )
            steps.forEach { step ->
                Text(text = step, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * Passes an explicit brand so the preview doesn't depend on the detector's result, and uses no-op
 * callbacks.
 */
@Preview(name = "RomInstallGuide · 标准 360dp", widthDp = 360, heightDp = 520)
@Composable
fun RomInstallGuideStandardPreview() {
    QuataDexTheme {
        RomInstallGuideDialog(
            initialBrand = RomInstallGuideBrand.XIAOMI_HYPEROS,
            onOpenPermissionSettings = {},
            onDismiss = {}
        )
    }
}

/**
 * Narrow width plus 1.3 font scale checks chip wrapping and the scrolling of the OPPO card.
 */
@Preview(name = "RomInstallGuide · 320dp 大字", widthDp = 320, heightDp = 480, fontScale = 1.3f)
@Composable
fun RomInstallGuideLargeFontPreview() {
    QuataDexTheme {
        RomInstallGuideDialog(
            initialBrand = RomInstallGuideBrand.OPPO_COLOROS,
            onOpenPermissionSettings = {},
            onDismiss = {}
        )
    }
}
