/*
 * Renders the screen for binding an account by QR code. It shows a status card, the QR code with
 * an optional verify-code form, and a list of system settings that keep message receiving alive.
 * WeChatBindScreen is the stateful entry point. It collects the view model's state, keeps a local
 * KeepAlivePermissionState that it re-reads on every resume and after the permission dialog, and
 * turns toast events into Toasts. It then passes plain values and callbacks down to
 * WeChatBindContent. Apart from its scroll position and a cached QR bitmap, WeChatBindContent is
 * driven only by its arguments, so the previews can render it from fixed states, and
 * formatSyncTimeLine turns the last successful poll time into a coarse relative label.
 */
package com.quatadex.agent.ui.inbox

import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.quatadex.agent.inbox.ilink.QrCodeBitmapRenderer
import com.quatadex.agent.ui.components.kit.DreamInsetDivider
import com.quatadex.agent.ui.components.kit.DreamListGroup
import com.quatadex.agent.ui.components.kit.DreamListRow
import com.quatadex.agent.ui.components.kit.DreamSectionLabel
import com.quatadex.agent.ui.components.kit.StatusDot
import com.quatadex.agent.ui.theme.QuataDexTheme
import com.quatadex.agent.ui.theme.LocalDreamColors
import org.koin.compose.viewmodel.koinViewModel

// ── Test Tags ──
const val TEST_TAG_CARD_WECHAT_STATUS = "card_wechat_bind_status"
const val TEST_TAG_TEXT_WECHAT_STATUS = "text_wechat_bind_status"
/**
 * Each tag is attached below with Modifier.testTag, so changing a value changes the handle that UI
 * tests must use to find that node.
 */
const val TEST_TAG_BTN_GENERATE_QR = "btn_wechat_generate_qr"
const val TEST_TAG_BTN_SAVE_QR = "btn_wechat_save_qr"
const val TEST_TAG_BTN_TOGGLE_SERVICE = "btn_wechat_toggle_service"
const val TEST_TAG_BTN_UNBIND_WECHAT = "btn_wechat_unbind"
const val TEST_TAG_BTN_DEMO_CONFIRM_BIND = "btn_wechat_demo_confirm_bind"
const val TEST_TAG_BTN_DEMO_EXPIRE = "btn_wechat_demo_expire"
const val TEST_TAG_BTN_WECHAT_BACK = "btn_wechat_bind_back"
/** 二维码位图区域 */
const val TEST_TAG_IMG_WECHAT_QR = "img_wechat_qr"
const val TEST_TAG_INPUT_QR_VERIFY_CODE = "input_qr_verify_code"
const val TEST_TAG_BTN_SUBMIT_VERIFY_CODE = "btn_submit_verify_code"
const val TEST_TAG_CARD_KEEPALIVE_GUIDE = "card_wechat_keepalive_guide"
const val TEST_TAG_BTN_REQ_NOTIFICATION = "btn_wechat_request_notification"
const val TEST_TAG_BTN_REQ_BATTERY = "btn_wechat_request_battery"
const val TEST_TAG_BTN_REQ_AUTOSTART = "btn_wechat_request_autostart"

/**
 * The view model defaults to the instance Koin resolves for the current owner. Callers can inject
 * their own, and the permission state is read straight from the system through
 * SystemKeepAliveHelper rather than through the view model.
 */
@Composable
fun WeChatBindScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: WeChatBindViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so state
    // updates emitted in the background are applied when the screen returns to the foreground.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // The keep-alive state lives here rather than in the view model because only the system knows
    // it. It is read once when first composed and then overwritten by the resume observer and the
    // permission result below.
    val keepAliveState = remember { mutableStateOf(SystemKeepAliveHelper.readState(context)) }
    // The state is re-read before the grant check, so the notification row reflects the dialog's
    // outcome whether the permission was granted or denied.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
    ) { granted ->
        keepAliveState.value = SystemKeepAliveHelper.readState(context)
        // 本次未授予通知权限时，直接引导用户前往系统设置页补救。
        if (!granted) {
            SystemKeepAliveHelper.openNotificationSettings(context)
        }
    }

    // 每次 Screen RESUME（用户从后台回来）时，系统级开关很可能已被修改，刷新状态。
    DisposableEffect(lifecycleOwner, context) {
        // The effect is keyed on both lifecycleOwner and context. If either changes, onDispose
        // removes the old observer before a new one is added, so observers never pile up or keep a
        // stale context.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                keepAliveState.value = SystemKeepAliveHelper.readState(context)
            }
        }
        // Adding the observer to an already-resumed lifecycle replays ON_RESUME to it, so the
        // state is also refreshed right after the effect starts.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when the screen leaves composition stops later resume events from
        // writing into a state that nothing displays.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Keyed on the view model, this collection starts once per instance and restarts only if a
    // different instance is passed. Event types other than ShowToast are silently ignored here.
    LaunchedEffect(viewModel) {
        viewModel.events.collect { event ->
            if (event is WeChatBindUiEvent.ShowToast) {
                // Uses the composition's context captured above. Each event produces its own short
                // toast, so a burst of events shows one after another.
                Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
            }
        }
    }
    // The lambdas built here are rebuilt on every recomposition. onToggleService therefore reads
    // the latest isServiceRunning when it decides between stopService and startService.
    WeChatBindContent(
        uiState = uiState,
        permissionState = keepAliveState.value,
        onBack = onBack,
        onGenerateOrRefreshQr = viewModel::loadOrRefreshQrCode,
        onSaveQrToGallery = viewModel::saveQrToGallery,
        onToggleService = {
            if (uiState.isServiceRunning) viewModel.stopService() else viewModel.startService()
        },
        onUnbind = viewModel::unbindWeChat,
        onVerifyCodeInputChange = viewModel::updateVerifyCodeInput,
        onSubmitVerifyCode = viewModel::submitVerifyCode,
        onDemoConfirmBind = viewModel::demoConfirmBind,
        onDemoSimulateExpired = viewModel::demoSimulateSessionExpired,
        onRequestNotificationPermission = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                !SystemKeepAliveHelper.isNotificationGranted(context)
            ) {
                // The runtime notification permission only exists from API 33 (TIRAMISU). On older
                // devices, or when it is already granted, the row opens the notification settings
                // page instead of a dialog.
                notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // This branch also covers a device at API 33 or above that already has the
                // permission, where the only useful action left is the settings page.
                SystemKeepAliveHelper.openNotificationSettings(context)
            }
        },
        onOpenBatteryOptimization = { SystemKeepAliveHelper.openBatteryOptimizationSettings(context) },
        onOpenRomAutoStart = { SystemKeepAliveHelper.openRomAutoStartSettings(context) },
        modifier = modifier,
    )
}

/**
 * The composable holds no view-model state. Every action goes out through a callback and every
 * value comes in through uiState or permissionState, which is why the previews below can pass
 * empty lambdas.
 */
@Composable
fun WeChatBindContent(
    uiState: WeChatBindUiState,
    permissionState: KeepAlivePermissionState,
    onBack: () -> Unit,
    onGenerateOrRefreshQr: () -> Unit,
    onSaveQrToGallery: () -> Unit,
    onToggleService: () -> Unit,
    onUnbind: () -> Unit,
    onVerifyCodeInputChange: (String) -> Unit,
    onSubmitVerifyCode: () -> Unit,
    onDemoConfirmBind: () -> Unit,
    onDemoSimulateExpired: () -> Unit,
    onRequestNotificationPermission: () -> Unit,
    onOpenBatteryOptimization: () -> Unit,
    onOpenRomAutoStart: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // isInspection is used only as a key for the cached bitmap, so the bitmap is rendered again
    // when switching between preview inspection and a real runtime.
    val isInspection = LocalInspectionMode.current
    val scrollState = rememberScrollState()
    val colors = LocalDreamColors.current
    // The bitmap is cached per qrContent. It is null when the content is null or blank, or when
    // rendering throws, because runCatching turns the failure into null. A bad payload therefore
    // shows the placeholder instead of crashing the screen.
    val qrBitmap = remember(uiState.qrContent, isInspection) {
        uiState.qrContent
            ?.takeIf { it.isNotBlank() }
            ?.let {
                runCatching { QrCodeBitmapRenderer.renderBitmap(it, 440).asImageBitmap() }.getOrNull()
            }
    }
    // Order decides the color. Expired wins over bound-and-ok, so a state with both flags true
    // shows the error color. With neither flag, the dot uses onSurfaceVariant at 50% alpha.
    val dotColor: Color = when {
        uiState.isExpired -> MaterialTheme.colorScheme.error
        uiState.isBoundAndOk -> colors.success
        else -> MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
    }
    Scaffold(
        modifier = modifier.fillMaxSize(),
        topBar = {
            Column(modifier = Modifier.fillMaxWidth()) {
                TopAppBar(
                    title = { Text("微信连接") },
                    navigationIcon = {
                        IconButton(
                            modifier = Modifier.testTag(TEST_TAG_BTN_WECHAT_BACK),
                            onClick = onBack,
                        ) {
                            Icon(
                                imageVector = Icons.Default.ArrowBack,
                                contentDescription = "返回",
                            )
                        }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = MaterialTheme.colorScheme.background,
                        titleContentColor = MaterialTheme.colorScheme.onSurface,
                        navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                )
                // Hairline under the top bar once content has scrolled.
                if (scrollState.value > 0) {
                    // scrollState.value is the scroll offset in pixels. At 0 the divider is
                    // absent, and from the first pixel of scroll it appears under the bar.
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
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The expiry banner is independent of errorMessage, so both banners can appear one
            // above the other.
            if (uiState.isExpired) {
                Surface(
                    color = MaterialTheme.colorScheme.errorContainer,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = "⚠️ Session 已过期，请重新扫码绑定以恢复收件。",
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(12.dp),
                    )
                }
            }
            // A blank error string is treated like null, so an empty message never draws an empty
            // red box.
            uiState.errorMessage?.takeIf(String::isNotBlank)?.let { error ->
                Surface(
                    color = MaterialTheme.colorScheme.errorContainer,
                    shape = MaterialTheme.shapes.medium,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text(
                        text = error,
                        color = MaterialTheme.colorScheme.onErrorContainer,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                    )
                }
            }
            // ── 顶部状态摘要卡：Source Name + 目标状态 + 最后同步时间线 + 业务按钮 + Demo ──
            Surface(
                color = MaterialTheme.colorScheme.surfaceContainerLow,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(TEST_TAG_CARD_WECHAT_STATUS),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // The dot color comes from the precedence computed above, and the text
                        // next to it is whatever sourceStatusText the state supplies.
                        StatusDot(color = dotColor, size = 8.dp)
                        Text(
                            text = uiState.sourceStatusText,
                            modifier = Modifier.testTag(TEST_TAG_TEXT_WECHAT_STATUS),
                            style = MaterialTheme.typography.bodyLarge,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                    // The local copy lets the null check smart-cast. A timestamp of zero or below
                    // is treated as never synced and the line is hidden rather than showing the
                    // not-synced label.
                    val tl = uiState.lastPollOkAt
                    if (tl != null && tl > 0L) {
                        Text(
                            text = formatSyncTimeLine(tl),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // isNullOrBlank guards both null and whitespace-only messages, so only
                    // messages with real content get a line.
                    if (!uiState.statusMessage.isNullOrBlank()) {
                        Text(
                            text = uiState.statusMessage,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // Pausing and rebinding are offered only while bound and healthy. An expired
                    // session hides both and leaves the QR area as the way back.
                    if (uiState.isBoundAndOk) {
                        FlowRow(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Button(
                                onClick = onToggleService,
                                shape = RoundedCornerShape(999.dp),
                                modifier = Modifier.testTag(TEST_TAG_BTN_TOGGLE_SERVICE),
                            ) {
                                // The icon and the label both flip on isServiceRunning, matching
                                // the branch onToggleService takes in the stateful screen.
                                Icon(
                                    imageVector = if (uiState.isServiceRunning) Icons.Default.Stop else Icons.Default.PlayArrow,
                                    contentDescription = null,
                                    modifier = Modifier.size(17.dp),
                                )
                                Spacer(modifier = Modifier.width(6.dp))
                                Text(if (uiState.isServiceRunning) "暂停收件" else "开始收件")
                            }
                            // The callback is onUnbind even though the label reads as a rebind.
                            // Tapping it only calls the callback, so the actual reset is up to the
                            // caller.
                            TextButton(
                                onClick = onUnbind,
                                modifier = Modifier.testTag(TEST_TAG_BTN_UNBIND_WECHAT),
                                colors = ButtonDefaults.textButtonColors(
                                    contentColor = MaterialTheme.colorScheme.error,
                                ),
                            ) {
                                Text("重新绑定")
                            }
                        }
                    }
                    // Demo actions appear only when the state enables them. The simulated-expiry
                    // action additionally needs a bound, healthy state, so it cannot be shown
                    // before a bind exists.
                    if (uiState.showDebugDemoActions) {
                        HorizontalDivider(thickness = 0.5.dp, color = colors.hairline)
                        FlowRow(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            TextButton(
                                onClick = onDemoConfirmBind,
                                modifier = Modifier.testTag(TEST_TAG_BTN_DEMO_CONFIRM_BIND),
                            ) {
                                Text("Demo：确认扫码成功")
                            }
                            if (uiState.isBoundAndOk) {
                                TextButton(
                                    onClick = onDemoSimulateExpired,
                                    modifier = Modifier.testTag(TEST_TAG_BTN_DEMO_EXPIRE),
                                ) {
                                    Text("Demo：模拟 Session 过期")
                                }
                            }
                        }
                    }
                    // The checklist card does not depend on uiState. It is always rendered with
                    // the same fixed text.
                    Surface(
                        shape = RoundedCornerShape(12.dp),
                        color = MaterialTheme.colorScheme.surfaceContainer,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 10.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                        ) {
                            Text(
                                "端侧冒烟参考（开发真机走查）",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            // The items are joined with newlines into one Text, so they wrap as a
                            // single block instead of separate composables.
                            Text(
                                text = listOf(
                                    "① 未绑定首屏：点二维码获取后必须有稳定解码出的二维码，不能出现无效صورة",
                                    "② Session 就绪但未自动建连：旧商品与“重新绑定”按钮可见，继续收件入口仍隐藏",
                                    "③ 扫码成功后：先显示“扫码成功，等待确认”，确认后再切到绑定成功",
                                    "④ 绑定成功后：状态卡 sourceName=微信通道 + 同步时间线 + 收发一体终端入口 + 下方业务按钮",
                                    "⑤ 收件控制：暂停/开始收件（service 生命周期与 UI 对齐）",
                                    "⑥ 重新绑定：清空二维码与 Session，退回 checking 并重新 HTTP/WS 拉码",
                                    "⑦ 真机动点击才具最终证据；@Preview 截图只验证视觉",
                                ).joinToString(separator = "\n"),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
            // ── 二维码区 ──
            Surface(
                color = MaterialTheme.colorScheme.surfaceContainerLow,
                shape = MaterialTheme.shapes.medium,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // The 204dp box stays white in both light and dark themes. Its 10dp inner
                    // padding keeps a white margin around whatever is drawn inside.
                    Box(
                        modifier = Modifier
                            .size(204.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(Color.White)
                            .padding(10.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Loading takes priority over an existing bitmap, so during a refresh the
                        // old code is hidden behind the spinner. Without a bitmap and without
                        // loading, the placeholder prompt shows.
                        when {
                            uiState.isLoadingQr -> {
                                CircularProgressIndicator(strokeWidth = 2.dp)
                            }
                            qrBitmap != null -> {
                                Image(
                                    bitmap = qrBitmap,
                                    contentDescription = "微信扫码连接二维码",
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .testTag(TEST_TAG_IMG_WECHAT_QR),
                                )
                            }
                            else -> {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(6.dp),
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.QrCode2,
                                        contentDescription = "尚未生成二维码",
                                        modifier = Modifier.size(56.dp),
                                        tint = Color.Gray,
                                    )
                                    Text(
                                        "点下方获取二维码",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Color.DarkGray,
                                    )
                                }
                            }
                        }
                    }
                    // The poll status line appears only when the state carries non-blank text. It
                    // sits under the code whether or not a bitmap is currently shown.
                    if (!uiState.qrPollStatusText.isNullOrBlank()) {
                        Text(
                            text = uiState.qrPollStatusText,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            textAlign = TextAlign.Center,
                        )
                    }
                    // The field is controlled. Its value comes only from uiState.verifyCodeInput,
                    // so typing shows up only after the view model stores the new text through
                    // onVerifyCodeInputChange.
                    if (uiState.needsVerifyCode) {
                        OutlinedTextField(
                            value = uiState.verifyCodeInput,
                            onValueChange = onVerifyCodeInputChange,
                            label = { Text("手机收到的验证码") },
                            singleLine = true,
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag(TEST_TAG_INPUT_QR_VERIFY_CODE),
                        )
                        // Submitting sends no text of its own. The view model is expected to use
                        // the verifyCodeInput it already holds from the input callback.
                        Button(
                            onClick = onSubmitVerifyCode,
                            shape = RoundedCornerShape(999.dp),
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag(TEST_TAG_BTN_SUBMIT_VERIFY_CODE),
                        ) {
                            Text("提交验证码")
                        }
                    }
                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // 主按钮：获取/刷新二维码，使用 primary
                        Button(
                            onClick = onGenerateOrRefreshQr,
                            enabled = !uiState.isLoadingQr,
                            shape = RoundedCornerShape(999.dp),
                            modifier = Modifier.testTag(TEST_TAG_BTN_GENERATE_QR),
                        ) {
                            Icon(
                                imageVector = Icons.Default.Refresh,
                                contentDescription = null,
                                modifier = Modifier.size(17.dp),
                            )
                            Spacer(modifier = Modifier.width(6.dp))
                            // The label follows qrContent, not the bitmap. A content string that
                            // is blank or fails to render still reads as refresh even though the
                            // placeholder is shown.
                            Text(if (uiState.qrContent == null) "获取二维码" else "刷新二维码")
                        }
                        // Saving needs non-null qrContent and no save in progress, so the button
                        // greys out for the duration of a save and stays disabled before any code
                        // exists.
                        OutlinedButton(
                            onClick = onSaveQrToGallery,
                            enabled = uiState.qrContent != null && !uiState.isSavingQr,
                            shape = RoundedCornerShape(999.dp),
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                            modifier = Modifier.testTag(TEST_TAG_BTN_SAVE_QR),
                        ) { Text("保存到相册") }
                    }
                    Text(
                        text = "单机操作可先存到相册，再用微信扫一扫从相册选图",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                    )
                }
            }

            // ── 防止漏收消息：通知 / 电池白名单 / ROM 自启动 系统级入口 ──
            // 状态自动读取；点击条目才请求权限或跳转系统设置页。
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag(TEST_TAG_CARD_KEEPALIVE_GUIDE),
                verticalArrangement = Arrangement.Top,
            ) {
                DreamSectionLabel("防止漏收消息")
                DreamListGroup {
                    // When granted, the sub-line is dropped and the value switches to the success
                    // color. Otherwise a hint and a tertiary-colored call to action are shown.
                    DreamListRow(
                        label = "通知权限",
                        modifier = Modifier.testTag(TEST_TAG_BTN_REQ_NOTIFICATION),
                        sub = if (permissionState.notificationGranted) null else "息屏时及时提醒收到资料",
                        valueText = if (permissionState.notificationGranted) "已开启" else "去开启",
                        valueColor = if (permissionState.notificationGranted) colors.success
                        else MaterialTheme.colorScheme.tertiary,
                        blueValue = true,
                        onClick = onRequestNotificationPermission,
                    )
                    DreamInsetDivider()
                    // The battery row follows the same granted and not-granted pattern, keyed on
                    // ignoringBatteryOptimizations instead of the notification flag.
                    DreamListRow(
                        label = "电池无限制",
                        modifier = Modifier.testTag(TEST_TAG_BTN_REQ_BATTERY),
                        sub = if (permissionState.ignoringBatteryOptimizations) null else "防止锁屏后中断收件",
                        valueText = if (permissionState.ignoringBatteryOptimizations) "已设置" else "去设置",
                        valueColor = if (permissionState.ignoringBatteryOptimizations) colors.success
                        else MaterialTheme.colorScheme.tertiary,
                        blueValue = true,
                        onClick = onOpenBatteryOptimization,
                    )
                    DreamInsetDivider()
                    // The auto-start row has no granted state to show. It always offers the same
                    // action, and its label and hint come entirely from romGuide.
                    DreamListRow(
                        label = "自启动（${permissionState.romGuide.romName}）",
                        modifier = Modifier.testTag(TEST_TAG_BTN_REQ_AUTOSTART),
                        sub = permissionState.romGuide.autoStartHint,
                        valueText = "去设置",
                        blueValue = true,
                        onClick = onOpenRomAutoStart,
                    )
                }
            }
            // Extra space at the end of the scrolling column, on top of the column's own 12dp
            // vertical padding.
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * 把最后一次成功同步的时间格式化为"刚刚/分钟前/小时前"的粗粒度文案。
 */
fun formatSyncTimeLine(lastPollOkAt: Long?, nowMillis: Long = System.currentTimeMillis()): String {
    // Null or non-positive timestamps both count as never synced. This matches the caller's check,
    // which hides the line for those values.
    if (lastPollOkAt == null || lastPollOkAt <= 0) return "尚未同步"
    // A timestamp in the future is clamped to zero and so reads as just synced. Integer division
    // floors: 59,999 ms gives 0 minutes and 125,000 ms gives 2 minutes.
    val deltaMin = (nowMillis - lastPollOkAt).coerceAtLeast(0) / 60_000L
    return when {
        deltaMin < 1 -> "刚刚同步"
        // Under an hour the minutes are shown as is. From 60 minutes on, the hours are floored, so
        // 119 minutes reads as 1 hour and 3,000 minutes as 50 hours, since there is no day unit.
        deltaMin < 60 -> "$deltaMin 分钟前同步"
        else -> "${deltaMin / 60} 小时前同步"
    }
}

/** UI Preview 冒烟。 */
@Preview(showBackground = true, name = "wechat_bind_standard@device=phone")
@Composable
fun WeChatBindScreenStandardPreview() {
    // The standard preview uses a disconnected state with a ready session, a generated QR and an
    // unreachable-backend entry issue. The keep-alive rows show their not-granted variants from
    // previewKeepAlive.
    QuataDexTheme {
        WeChatBindContent(
            uiState = WeChatBindUiState(
                sourceStatusText = "已断开",
                platformSessionReady = true,
                hasGeneratedQr = true,
                loginEntryIssue = WeChatLoginEntryIssue.BackendUnreachable(null),
            ),
            permissionState = previewKeepAlive,
            onBack = {},
            onGenerateOrRefreshQr = {},
            onSaveQrToGallery = {},
            onToggleService = {},
            onUnbind = {},
            onVerifyCodeInputChange = {},
            onSubmitVerifyCode = {},
            onDemoConfirmBind = {},
            onDemoSimulateExpired = {},
            onRequestNotificationPermission = {},
            onOpenBatteryOptimization = {},
            onOpenRomAutoStart = {},
        )
    }
}

/**
 * The dark preview combines checking, ready and connected flags with a reconnect status text, so
 * the dark theme can be checked against a busy status card.
 */
@Preview(showBackground = true, name = "wechat_bind_dark@device=phone")
@Composable
fun WeChatBindScreenDarkPreview() {
    QuataDexTheme(darkTheme = true) {
        WeChatBindContent(
            uiState = WeChatBindUiState(
                platformSessionChecking = true,
                platformSessionReady = true,
                sourceStatusText = "重连中（第 3 次，120s 后）",
                connectionState = WeChatRenderedConnectionState.Connected,
                hasGeneratedQr = true,
                connectedGuideVisible = true,
            ),
            permissionState = previewKeepAlive,
            onBack = {},
            onGenerateOrRefreshQr = {},
            onSaveQrToGallery = {},
            onToggleService = {},
            onUnbind = {},
            onVerifyCodeInputChange = {},
            onSubmitVerifyCode = {},
            onDemoConfirmBind = {},
            onDemoSimulateExpired = {},
            onRequestNotificationPermission = {},
            onOpenBatteryOptimization = {},
            onOpenRomAutoStart = {},
        )
    }
}

/**
 * The large-font preview reuses the standard preview's state at a 1.3 font scale, so any
 * difference from the standard preview comes from text size alone.
 */
@Preview(showBackground = true, fontScale = 1.3f, name = "wechat_bind_large_font@device=phone")
@Composable
fun WeChatBindScreenLargeFontPreview() {
    QuataDexTheme {
        WeChatBindContent(
            uiState = WeChatBindUiState(
                sourceStatusText = "已断开",
                platformSessionReady = true,
                hasGeneratedQr = true,
                loginEntryIssue = WeChatLoginEntryIssue.BackendUnreachable(null),
            ),
            permissionState = previewKeepAlive,
            onBack = {},
            onGenerateOrRefreshQr = {},
            onSaveQrToGallery = {},
            onToggleService = {},
            onUnbind = {},
            onVerifyCodeInputChange = {},
            onSubmitVerifyCode = {},
            onDemoConfirmBind = {},
            onDemoSimulateExpired = {},
            onRequestNotificationPermission = {},
            onOpenBatteryOptimization = {},
            onOpenRomAutoStart = {},
        )
    }
}

/** Preview 用测试状态：通知/电池 未授权 + 小米 ROM 自启动引导。 */
private val previewKeepAlive = KeepAlivePermissionState(
    notificationGranted = false,
    ignoringBatteryOptimizations = false,
    romGuide = RomKeepAliveGuide(
        romName = "小米 / HyperOS",
        autoStartHint = "在系统权限中开启「自启动」并设为无限制省电",
    ),
)
