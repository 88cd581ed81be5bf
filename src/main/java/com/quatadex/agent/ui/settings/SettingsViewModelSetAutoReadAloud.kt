/*
 * Turns auto read-aloud on or off, but refuses to turn it on, with a toast, when the latest relay
 * self-check marks TTS unsupported.
 */
package com.quatadex.agent.ui.settings

import com.quatadex.agent.llm.RelayCapability

internal suspend fun SettingsViewModel.runSetAutoReadAloud(enabled: Boolean) {
    // 仅在"要开启 TTS"时校验通道;关闭不校验(关总是安全的)
    val report = if (enabled) relaySelfCheckSource.latestReport.value else null
    if (report != null && report.isUnsupported(RelayCapability.TTS)) {
        _events.emit(SettingsUiEvent.ShowToast("当前模型通道不支持该能力"))
    } else {
        settingsRepository.setAutoReadAloud(enabled)
    }
}
