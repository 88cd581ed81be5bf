package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.SettingsRepository
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class AdminViewModel(
    private val settingsRepository: SettingsRepository,
    private val ftsRebuildTrigger: FtsRebuildTrigger,
    private val dispatchers: DispatchersProvider,
) : ViewModel() {

    private val _uiState = MutableStateFlow(AdminUiState())

    /**
     * Up to five events are buffered for slow collectors before emit suspends; with no collector,
     * emitted toasts are dropped.
     */
    private val _events = MutableSharedFlow<AdminUiEvent>(extraBufferCapacity = 5)

    fun rebuildFtsIndex() {
        // Requests are skipped while the state reports busy; the rebuilding flag itself is set
        // only inside the launched coroutine.
        if (_uiState.value.isBusy()) return
        viewModelScope.launch(dispatchers.io) {
            // Clears the previous status and error so an earlier result isn't shown beside the new
            // run.
            _uiState.update { it.copy(statusMessage = null, errorMessage = null, isRebuildingFts = true) }
            try {
                val r = ftsRebuildTrigger.rebuildAll()
                val msg = "全文索引重建完成：已索引 ${r.messagesIndexed} 条消息、${r.kbChunksIndexed} 个资料分块"
                _uiState.update { it.copy(statusMessage = msg) }
                _events.emit(AdminUiEvent.ShowToast(msg))
            } catch (e: Throwable) {
                // Any failure becomes an error message, with generic text when the exception has
                // no message.
                _uiState.update { it.copy(errorMessage = "重建全文索引失败：${e.message ?: "未知错误"}") }
            } finally {
                // Runs on both success and failure, so the busy guard always releases.
                _uiState.update { it.copy(isRebuildingFts = false) }
            }
        }
    }

    // The limit inputs keep only their digit characters.
    fun updateStage2VisionLimitInput(value: String) {
        // A pasted "1,000" becomes "1000".
        _uiState.update { it.copy(stage2VisionLimitInput = value.filter { c -> c.isDigit() }) }
    }

    fun updateStage2TokenLimitInput(value: String) {
        _uiState.update { it.copy(stage2TokenLimitInput = value.filter { c -> c.isDigit() }) }
    }

    fun updatePdfMaxTextPagesInput(value: String) {
        _uiState.update { it.copy(pdfMaxTextPagesInput = value.filter { c -> c.isDigit() }) }
    }

    fun updatePdfMaxVisionPagesInput(value: String) {
        _uiState.update { it.copy(pdfMaxVisionPagesInput = value.filter { c -> c.isDigit() }) }
    }

    fun saveStage2BudgetConfig() {
        val state = _uiState.value
        // Values are clamped rather than rejected: vision "0" saves as 1, tokens "500" as 1000.
        // Empty input, or digits too long for Int, give null.
        val visionLimit = state.stage2VisionLimitInput.toIntOrNull()?.coerceIn(1, 10000)
        val tokenLimit = state.stage2TokenLimitInput.toIntOrNull()?.coerceIn(1000, 10000000)
        val pdfTextLimit = state.pdfMaxTextPagesInput.toIntOrNull()?.coerceIn(1, 200)
        // This is the only limit that allows 0.
        val pdfVisionLimit = state.pdfMaxVisionPagesInput.toIntOrNull()?.coerceIn(0, 30)
        // Nothing is saved unless all four inputs parse.
        if (visionLimit != null && tokenLimit != null && pdfTextLimit != null && pdfVisionLimit != null) {
            viewModelScope.launch(dispatchers.io) {
                settingsRepository.update {
                    it.copy(
                        stage2VisionLimit = visionLimit,
                        stage2TokenLimit = tokenLimit,
                        pdfMaxTextPages = pdfTextLimit,
                        pdfMaxVisionPages = pdfVisionLimit,
                    )
                }
                // The UI is updated only after the repository update returns, and the inputs are
                // rewritten to the clamped values.
                _uiState.update {
                    it.copy(
                        statusMessage = "Stage 2 预算上限已保存（每日图像 $visionLimit 张 / $tokenLimit tokens）",
                        errorMessage = null,
                        stage2VisionLimit = visionLimit,
                        stage2TokenLimit = tokenLimit,
                        pdfMaxTextPages = pdfTextLimit,
                        pdfMaxVisionPages = pdfVisionLimit,
                        stage2VisionLimitInput = visionLimit.toString(),
                        stage2TokenLimitInput = tokenLimit.toString(),
                        pdfMaxTextPagesInput = pdfTextLimit.toString(),
                        pdfMaxVisionPagesInput = pdfVisionLimit.toString(),
                    )
                }
                _events.emit(AdminUiEvent.ShowToast("收件箱预算配置已保存"))
            }
            return
        }
        _uiState.update { it.copy(errorMessage = "请输入合法的数字预算上限") }
    }

}
