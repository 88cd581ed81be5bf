/*
 * Merges six upstream flows into one WeChatBindUiState stream for the bind screen. Each combine
 * emission reads the latest values by position, so the flows array must be ordered as snapshot,
 * source status, poll-online flag, app settings, contact list, then local QR state. Any other
 * order fails the casts at runtime. The status text comes from the view model's formatter, and
 * nothing is emitted until every flow has produced a value.
 */
package com.quatadex.agent.ui.inbox

import com.quatadex.agent.core.settings.AppSettings
import com.quatadex.agent.inbox.SourceStatus
import com.quatadex.agent.inbox.ilink.ILinkStateSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CombinedUiStateFlow(
    private val flows: Array<Flow<*>>,
    private val model: WeChatBindViewModel,
) : Flow<WeChatBindUiState> {

        @Suppress("UNCHECKED_CAST")
        override suspend fun collect(collector: FlowCollector<WeChatBindUiState>) {
            kotlinx.coroutines.flow.combine(*flows) { values ->
                val snapshot = values[0] as ILinkStateSnapshot
                val sourceStatus = values[1] as SourceStatus
                val pollOnline = values[2] as Boolean
                val appSettings = values[3] as AppSettings
                val allContacts = values[4] as List<*>
                val local = values[5] as LocalQrUiState
                val demoSupported = model.isDebugDemoSupported
                // Demo mode shows only when the build supports it and the setting is on; with
                // support false, useDemoModel true still yields false.
                val usesDemoModel = demoSupported && appSettings.useDemoModel
                val sourceStatusText = model.formatSourceStatusText(snapshot, sourceStatus, pollOnline)
                WeChatBindUiState(
                    snapshot.sessionState,
                    snapshot.hasBotToken,
                    pollOnline,
                    sourceStatusText,
                    snapshot.lastPollOkAt,
                    local.qrCodeToken,
                    local.qrContent,
                    local.qrPollStatusText,
                    local.needsVerifyCode,
                    local.verifyCodeInput,
                    local.isLoadingQr,
                    local.isSavingQr,
                    usesDemoModel,
                    local.statusMessage,
                    local.errorMessage,
                    allContacts.size,
                )
            }.collect(collector)
        }
}
