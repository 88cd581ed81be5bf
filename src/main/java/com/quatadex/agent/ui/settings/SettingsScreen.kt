/*
 * The settings screen. SettingsScreen is the stateful entry point: it collects the view model's
 * state, hands its events to SettingsUiEventCollector and shows the dialogs (admin password,
 * model connection check, update, ROM install guide, activation). SettingsScreenContent draws the
 * list from plain values and callbacks only, so the previews can render it from fixed states.
 */
package com.quatadex.agent.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatadex.agent.R
import com.quatadex.agent.core.activation.ActivationMode
import com.quatadex.agent.core.settings.FontSizeTier
import com.quatadex.agent.core.settings.ThemeMode
import com.quatadex.agent.ui.components.ActivationDialog
import com.quatadex.agent.ui.components.kit.DreamListGroup
import com.quatadex.agent.ui.components.kit.DreamListGroupDivider
import com.quatadex.agent.ui.components.kit.DreamListRow
import com.quatadex.agent.ui.components.kit.DreamSectionLabel
import com.quatadex.agent.ui.theme.DreamSpacing
import com.quatadex.agent.ui.theme.LocalDreamColors
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.quatadex.agent.ui.update.RomInstallGuideDialog
import com.quatadex.agent.ui.update.UpdateDialog
import org.koin.compose.viewmodel.koinViewModel

const val TEST_TAG_ROW_VERSION = "row_settings_version"
const val TEST_TAG_DIALOG_ADMIN_AUTH = "dialog_admin_auth"
const val TEST_TAG_INPUT_ADMIN_PASSWORD = "input_admin_password"
const val TEST_TAG_INPUT_ADMIN_PASSWORD_CONFIRM = "input_admin_password_confirm"

@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenAdmin: () -> Unit,
    onOpenWeChatBind: () -> Unit,
    onOpenLocalImport: () -> Unit,
    onOpenUserGuide: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: SettingsViewModel = koinViewModel(),
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The events have no replay, so they are collected for as long as the screen is shown.
    LaunchedEffect(viewModel) {
        viewModel.events.collect(SettingsUiEventCollector(context, scope, onOpenAdmin))
    }
    SettingsScreenContent(
        uiState,
        onBack,
        viewModel::selectFontSizeTier,
        viewModel::selectThemeMode,
        viewModel::setAutoReadAloud,
        viewModel::onVersionRowClicked,
        viewModel::sendDiagnostics,
        viewModel::backupToPublicDownloads,
        viewModel::runRelaySelfCheck,
        viewModel::checkForUpdates,
        viewModel::toggleWeChatService,
        modifier = modifier,
        onOpenWeChatBind = onOpenWeChatBind,
        onOpenLocalImport = onOpenLocalImport,
        onOpenUserGuide = onOpenUserGuide,
        onOpenActivation = viewModel::openActivationDialog,
    )
    if (uiState.showAdminAuthDialog) {
        AdminAuthDialogContent(
            uiState.isAdminPasswordSet,
            uiState.authError,
            uiState.lockoutRemainingSeconds,
            uiState.isVerifyingPassword,
            viewModel::dismissAdminAuthDialog,
            viewModel::submitAdminPassword,
        )
    }
    if (uiState.showRelayCheckDialog) {
        FamilyRelayCheckDialog(
            report = uiState.latestRelayReport,
            isChecking = uiState.isCheckingRelay,
            onRetest = viewModel::runRelaySelfCheck,
            onDismiss = viewModel::dismissRelayCheckDialog,
            onCancelCheck = viewModel::cancelRelaySelfCheck,
        )
    }
    uiState.updateDialogState?.let { dialogState ->
        UpdateDialog(
            state = dialogState,
            onStartOrRetryDownload = viewModel::startUpdateDownload,
            onInstallVerifiedApk = viewModel::installApk,
            onOpenRomGuide = viewModel::openRomInstallGuide,
            onDismiss = viewModel::dismissUpdateDialog,
        )
    }
    if (uiState.showRomInstallGuide) {
        RomInstallGuideDialog(
            onOpenPermissionSettings = viewModel::openUnknownSourcesPermissionSettings,
            onDismiss = viewModel::dismissRomInstallGuide,
        )
    }
    if (uiState.showActivationDialog) {
        ActivationDialog(
            quotaSnapshot = uiState.activationQuota,
            isActivating = uiState.isActivatingCode,
            errorMessage = uiState.activationError,
            onDismiss = viewModel::dismissActivationDialog,
            onSubmit = viewModel::submitActivationCode,
            onClearError = viewModel::clearActivationError,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreenContent(
    uiState: SettingsUiState,
    onBack: () -> Unit,
    onSelectFontSizeTier: (FontSizeTier) -> Unit,
    onSelectThemeMode: (ThemeMode) -> Unit,
    onAutoReadAloudChange: (Boolean) -> Unit,
    onVersionRowClick: () -> Unit,
    onSendDiagnostics: () -> Unit,
    onBackupNow: () -> Unit,
    onRunRelayCheck: () -> Unit,
    onCheckForUpdates: () -> Unit,
    onToggleWeChatService: () -> Unit,
    modifier: Modifier = Modifier,
    onOpenWeChatBind: () -> Unit = {},
    onOpenLocalImport: () -> Unit = {},
    onOpenUserGuide: () -> Unit = {},
    onOpenActivation: () -> Unit = {},
) {
    val scrollState = rememberScrollState()
    val colors = LocalDreamColors.current
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            Column(modifier = Modifier.fillMaxWidth()) {
                TopAppBar(
                    title = {
                        Text(
                            text = stringResource(R.string.settings_title),
                            style = MaterialTheme.typography.titleMedium,
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(
                                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = "返回对话",
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                )
                if (scrollState.value > 0) {
                    HorizontalDivider(thickness = 0.5.dp, color = colors.hairline)
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scrollState)
                .padding(horizontal = DreamSpacing.pageHorizontal, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(DreamSpacing.sectionGap),
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                DreamSectionLabel("显示与朗读")
                DreamListGroup {
                    ChoiceRow("字体大小", FontSizeTier.entries, uiState.fontSizeTier, { it.displayName }, onSelectFontSizeTier)
                    DreamListGroupDivider()
                    ChoiceRow("主题", ThemeMode.entries, uiState.themeMode, { it.displayName }, onSelectThemeMode)
                    DreamListGroupDivider()
                    DreamListRow(
                        title = "自动朗读回复",
                        subtitle = if (uiState.isTtsUnsupported) "当前模型通道不支持语音合成" else "助手回复后自动朗读",
                        trailing = {
                            Switch(checked = uiState.autoReadAloud, onCheckedChange = onAutoReadAloudChange)
                        },
                        onClick = { onAutoReadAloudChange(!uiState.autoReadAloud) },
                    )
                }
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                DreamSectionLabel("微信收件")
                DreamListGroup {
                    DreamListRow(
                        label = "微信绑定",
                        valueText = when {
                            uiState.isWeChatExpired -> "登录已过期"
                            uiState.isWeChatBoundAndOk -> "已绑定"
                            else -> "未绑定"
                        },
                        valueColor = if (uiState.isWeChatExpired) MaterialTheme.colorScheme.error else colors.accent,
                        onClick = onOpenWeChatBind,
                    )
                    DreamListGroupDivider()
                    DreamListRow(
                        label = "微信收件后台服务",
                        sub = "点击启动或停止",
                        valueText = if (uiState.isWeChatServiceRunning) "运行中" else "已停止",
                        blueValue = uiState.isWeChatServiceRunning,
                        onClick = onToggleWeChatService,
                    )
                    DreamListGroupDivider()
                    DreamListRow(label = "导入本地文件", onClick = onOpenLocalImport)
                }
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                DreamSectionLabel("模型与激活")
                DreamListGroup {
                    DreamListRow(
                        label = "激活状态",
                        sub = uiState.activationQuota.quotaHint.ifBlank { null },
                        valueText = uiState.activationQuota.planLabel.ifBlank { "未激活" },
                        blueValue = uiState.activationQuota.mode != ActivationMode.UNCONFIGURED,
                        onClick = onOpenActivation,
                    )
                    DreamListGroupDivider()
                    DreamListRow(
                        title = "模型连接检测",
                        subtitle = uiState.relaySummaryHint ?: "测试文字对话、识图与语音是否可用",
                        trailing = if (uiState.isCheckingRelay) spinnerSlot else null,
                        onClick = onRunRelayCheck,
                    )
                }
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                DreamSectionLabel("数据与诊断")
                DreamListGroup {
                    DreamListRow(
                        title = "立即备份到下载目录",
                        subtitle = uiState.lastBackupPathHint ?: "打包全部数据，保存到 Download 文件夹",
                        trailing = if (uiState.isBackingUp) spinnerSlot else null,
                        onClick = onBackupNow,
                    )
                    DreamListGroupDivider()
                    DreamListRow(
                        title = "发送诊断包",
                        subtitle = "打包日志，发给开发者排查问题",
                        trailing = if (uiState.isGeneratingDiagnostics) spinnerSlot else null,
                        onClick = onSendDiagnostics,
                    )
                }
            }
            Column(modifier = Modifier.fillMaxWidth()) {
                DreamSectionLabel("关于")
                DreamListGroup {
                    DreamListRow(label = "用户指南", onClick = onOpenUserGuide)
                    DreamListGroupDivider()
                    DreamListRow(
                        title = "检查更新",
                        subtitle = "下载前自动备份数据",
                        trailing = if (uiState.isCheckingUpdate) spinnerSlot else null,
                        onClick = onCheckForUpdates,
                    )
                    DreamListGroupDivider()
                    DreamListRow(
                        label = "版本",
                        modifier = Modifier.testTag(TEST_TAG_ROW_VERSION),
                        valueText = "v${uiState.appVersionName}",
                        onClick = onVersionRowClick,
                    )
                }
            }
        }
    }
}

@Composable
private fun <T> ChoiceRow(
    title: String,
    options: List<T>,
    selected: T,
    label: (T) -> String,
    onSelect: (T) -> Unit,
) {
    Column(
        modifier = Modifier.padding(horizontal = DreamSpacing.lg, vertical = DreamSpacing.md),
        verticalArrangement = Arrangement.spacedBy(DreamSpacing.xs),
    ) {
        Text(title, style = MaterialTheme.typography.bodyLarge, color = MaterialTheme.colorScheme.onSurface)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(DreamSpacing.sm)) {
            options.forEach { option ->
                FilterChip(
                    selected = option == selected,
                    onClick = { onSelect(option) },
                    label = { Text(label(option)) },
                )
            }
        }
    }
}

private val spinnerSlot: @Composable () -> Unit = { RowSpinner() }

@Composable
private fun RowSpinner() {
    CircularProgressIndicator(
        modifier = Modifier.size(18.dp),
        strokeWidth = 2.dp,
    )
}

/**
 * The admin password dialog: with no password set yet it asks for a new one twice; otherwise for
 * the password, while a lockout counts down.
 */
@Composable
fun AdminAuthDialogContent(
    isPasswordSet: Boolean,
    errorMessage: String?,
    lockoutRemainingSeconds: Long,
    isVerifying: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (String, String) -> Unit,
) {
    var password by rememberSaveable { mutableStateOf("") }
    var confirmPassword by rememberSaveable { mutableStateOf("") }
    val isLocked = lockoutRemainingSeconds > 0L
    AlertDialog(
        modifier = Modifier.testTag(TEST_TAG_DIALOG_ADMIN_AUTH),
        onDismissRequest = onDismiss,
        title = { Text(if (isPasswordSet) "输入管理员密码" else "设置管理员密码") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(DreamSpacing.sm)) {
                OutlinedTextField(
                    value = password,
                    onValueChange = { password = it },
                    modifier = Modifier.fillMaxWidth().testTag(TEST_TAG_INPUT_ADMIN_PASSWORD),
                    label = { Text(if (isPasswordSet) "管理员密码" else "新密码") },
                    singleLine = true,
                    enabled = !isLocked,
                    visualTransformation = PasswordVisualTransformation(),
                )
                if (!isPasswordSet) {
                    OutlinedTextField(
                        value = confirmPassword,
                        onValueChange = { confirmPassword = it },
                        modifier = Modifier.fillMaxWidth().testTag(TEST_TAG_INPUT_ADMIN_PASSWORD_CONFIRM),
                        label = { Text(text = "再次确认密码") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                    )
                }
                if (isLocked) {
                    Text(
                        text = "已锁定，请 $lockoutRemainingSeconds 秒后再试",
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
                errorMessage?.let {
                    Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = { onSubmit(password, confirmPassword) },
                enabled = !isVerifying && !isLocked,
            ) {
                if (isVerifying) RowSpinner() else Text(if (isPasswordSet) "进入管理员设置" else "设置并进入")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = "取消")
            }
        },
    )
}

@Preview(name = "设置", showBackground = true, widthDp = 360, heightDp = 640)
@Composable
fun SettingsScreenStandardPreview() {
    QuataDexTheme {
        SettingsScreenContent(
            SettingsUiState(fontSizeTier = FontSizeTier.LARGE, weChatSessionState = "ok", weChatHasBotToken = true),
            {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
        )
    }
}

@Preview(name = "管理员密码·错误", showBackground = true)
@Composable
fun AdminAuthDialogErrorPreview() {
    QuataDexTheme {
        AdminAuthDialogContent(true, "密码错误，还可尝试 3 次", 0L, false, {}, { _, _ -> })
    }
}
