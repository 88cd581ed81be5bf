/*
 * Holds reusable composable lambdas for the bind screen: fixed icons and text used as slot content
 * by bars, cards and buttons, plus three preview bodies. Lambdas with a RowScope receiver can be
 * passed straight into Row-based slots such as a button's content. Each preview calls
 * WeChatBindContent with a fixed WeChatBindUiState and empty callbacks, so the layout renders
 * without any login, polling or gateway work. All three previews start from previewKeepAlive and
 * change only darkTheme through copy.
 */
package com.quatadex.agent.ui.inbox

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quatadex.agent.R

/**
 * The auto-mirrored arrow flips in right-to-left layouts, and contentDescription gives screen
 * readers a label for this icon-only control.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回",
    )
}

internal val bindTitleText: @Composable () -> Unit = {
    Text(
        stringResource(R.string.wechat_bind_title),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/**
 * The onErrorContainer colour assumes this text sits on an error-container surface. The padding
 * gives the inner spacing because the text is the whole content of that surface.
 */
internal val disconnectedText: @Composable () -> Unit = {
    Text(
        "微信连接已断开，请重新扫码恢复收件",
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
        color = MaterialTheme.colorScheme.onErrorContainer,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * The RowScope receiver matches a button's content slot, so this lambda can be passed as the
 * button body unchanged.
 */
internal val unbindButtonText: @Composable RowScope.() -> Unit = {
    Text("解除连接")
}

internal val mockScanSuccessText: @Composable RowScope.() -> Unit = {
    Text("演示：模拟扫码成功")
}

internal val mockDisconnectText: @Composable RowScope.() -> Unit = {
    Text("演示：模拟断线")
}

internal val forwardTipText: @Composable () -> Unit = {
    Text(
        "转发小贴士：微信受平台限制无法在「转发」联系人列表直接搜到「助手 AI」，可在客户聊天中多选消息点「复制」，再进入「助手 AI」输入框粘贴即可逐条发来归档；图片与文件也可通过系统分享发到本应用。",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

internal val securityCodeText: @Composable () -> Unit = {
    Text("微信安全验证码")
}

internal val submitCodeText: @Composable RowScope.() -> Unit = {
    Text("提交验证码")
}

/**
 * The icon has a null contentDescription because the text beside it already names the action. The
 * 6 dp spacer separates the 17 dp icon from the label.
 */
internal val saveToAlbumContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.Default.Download,
        contentDescription = null,
        modifier = Modifier.size(17.dp),
    )
    Spacer(modifier = Modifier.width(6.dp))
    Text("存到相册")
}

/**
 * Every callback is empty, so taps in this preview do nothing. isUnbound = true selects the
 * not-yet-connected layout.
 */
internal val previewUnboundContent: @Composable () -> Unit = {
    WeChatBindContent(
        uiState = WeChatBindUiState("unbound", statusText = "未连接", qrcode = "preview_qr", qrcodeUrl = "https://weixin.qq.com/x/demoapp-preview-qr", qrcodeImgContent = "用微信扫描上方二维码", isUnbound = true),
        keepAliveState = previewKeepAlive,
        initGateway = {},
        startLogin = {},
        refreshConnectionGate = {},
        refreshBindStatus = {},
        startStatusPolling = {},
        onScanSuccess = {},
        onScanError = {},
        onSubmitVerifyCode = {},
        onUnbind = {},
        onMockDisconnect = {},
        onSaveQrcode = {},
        onBack = {},
    )
}

/**
 * copy changes only darkTheme, so every other keep-alive field stays as in previewKeepAlive.
 */
internal val previewDarkContent: @Composable () -> Unit = {
    WeChatBindContent(
        uiState = WeChatBindUiState("unbound", statusText = "未连接", qrcode = "preview_qr_dark", qrcodeUrl = "https://weixin.qq.com/x/demoapp-preview-qr", qrcodeImgContent = "用微信扫描上方二维码", isUnbound = false),
        keepAliveState = previewKeepAlive.copy(darkTheme = true),
        initGateway = {},
        startLogin = {},
        refreshConnectionGate = {},
        refreshBindStatus = {},
        startStatusPolling = {},
        onScanSuccess = {},
        onScanError = {},
        onSubmitVerifyCode = {},
        onUnbind = {},
        onMockDisconnect = {},
        onSaveQrcode = {},
        onBack = {},
    )
}

/**
 * The timestamp is computed again on each composition, so it always lies 300,000 ms before render
 * time. The first arguments are positional, so their order must follow the WeChatBindUiState
 * constructor.
 */
internal val previewExpiredContent: @Composable () -> Unit = {
    WeChatBindContent(
        // QR code issued five minutes ago
        uiState = WeChatBindUiState("expired", false, false, "需重新扫码", System.currentTimeMillis() - 300_000L, "preview_qr_large", "https://weixin.qq.com/x/demoapp-preview-qr", "用微信扫描上方二维码", isUnbound = false),
        keepAliveState = previewKeepAlive.copy(darkTheme = true),
        initGateway = {},
        startLogin = {},
        refreshConnectionGate = {},
        refreshBindStatus = {},
        startStatusPolling = {},
        onScanSuccess = {},
        onScanError = {},
        onSubmitVerifyCode = {},
        onUnbind = {},
        onMockDisconnect = {},
        onSaveQrcode = {},
        onBack = {},
    )
}
