package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.ConfigExportOptions
import com.quatadex.agent.core.settings.ConfigManager
import com.quatadex.agent.core.settings.SettingsRepository
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AdminViewModel(
    private val settingsRepository: SettingsRepository,
    private val configManager: ConfigManager,
    private val dispatchers: DispatchersProvider,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AdminUiState())
    /**
     * With no replay, events emitted while nothing collects are lost; DROP_OLDEST keeps tryEmit
     * from failing once the 8 slots fill.
     */
    private val _events = MutableSharedFlow<AdminUiEvent>(
        replay = 0,
        extraBufferCapacity = 8,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Save compression threshold configuration. */
    fun saveThresholds() {
        // State is read and clamped before launching, so later edits do not change this save.
        val state = _uiState.value
        val soft = state.softThresholdTokens.coerceIn(60_000, 700_000)
        // Hard is clamped to at least soft, so hard >= soft always holds; e.g. soft 80_000 with
        // hard 50_000 saves hard 80_000.
        val hard = state.hardThresholdTokens.coerceIn(soft, 700_000)
        viewModelScope.launch(dispatchers.io) {
            settingsRepository.update { loaded ->
                loaded.copy(
                    compressionSoftThresholdTokens = soft,
                    compressionHardThresholdTokens = hard,
                )
            }
            // Runs only after the repository update returns; if it throws, the UI state and toast
            // stay unchanged.
            _uiState.update {
                it.copy(
                    softThresholdTokens = soft,
                    hardThresholdTokens = hard,
                    statusLine = "压缩水位已更新为 软 ${soft / 1000}K / 硬 ${hard / 1000}K",
                    errorMessage = null,
                )
            }
            _events.emit(AdminUiEvent.ShowToast("压缩水位配置已保存"))
        }
    }

    // --- Config import/export ---

    fun openExportDialog() {
        // Clears any earlier result so stale JSON is not shown on reopening.
        _uiState.update {
            it.copy(
                isExportDialogVisible = true,
                exportedJsonText = null,
                exportError = null,
            )
        }
    }

    fun dismissExportDialog() {
        _uiState.update {
            it.copy(
                isExportDialogVisible = false,
                exportedJsonText = null,
                exportError = null,
            )
        }
    }

    fun exportConfigJson(includeKeys: Boolean, passphrase: String) {
        viewModelScope.launch(dispatchers.io) {
            _uiState.update { it.copy(isExportingConfig = true, exportError = null) }
            try {
                val json = configManager.exportConfigJson(
                    ConfigExportOptions(
                        includeKeys = includeKeys,
                        passphrase = passphrase.ifBlank { null },
                    ),
                )
                _uiState.update { it.copy(exportedJsonText = json, exportError = null) }
            } catch (e: Throwable) {
                _uiState.update { it.copy(exportError = e.message ?: "导出配置失败") }
            } finally {
                // Clears the busy flag on both the success and failure paths.
                _uiState.update { it.copy(isExportingConfig = false) }
            }
        }
    }

    fun copyExportedJson() {
        // Does nothing until an export has produced text.
        val text = _uiState.value.exportedJsonText ?: return
        _events.tryEmit(AdminUiEvent.CopyToClipboard(label = "DreamFlutter Mobile 配置 JSON", text = text))
        _events.tryEmit(AdminUiEvent.ShowToast("配置 JSON 已复制"))
    }

    fun openImportDialog() {
        _uiState.update {
            it.copy(
                isImportDialogVisible = true,
                exportError = null,
            )
        }
    }

    fun dismissImportDialog() {
        _uiState.update {
            it.copy(
                isImportDialogVisible = false,
                exportError = null,
            )
        }
    }
}
