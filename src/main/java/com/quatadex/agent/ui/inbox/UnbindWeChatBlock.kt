package com.quatadex.agent.ui.inbox

// Stops the bot service, clears the expiry notification and resets the QR state with a status message.
internal suspend fun unbindWeChatBlock(model: WeChatBindViewModel) {
    model.serviceController.stopService(true)
    // When notificationHelper is null, cancelling is skipped but the state still resets.
    model.notificationHelper?.cancelExpiredNotification()
    model.localQrState.value = LocalQrUiState(statusMessage = "已解除微信收件 Bot 绑定")
}
