/*
 * Runs local file import for a screen: choosing a folder or files asks the controller to prepare a
 * batch, which is either imported at once or held until the user confirms a large batch. The UI
 * reads one StateFlow that merges the client list, chosen client, controller progress, pending
 * confirmation and scan error. Held items sit in pendingItems beside pendingConfirmation, and
 * confirming or dismissing clears both.
 */
package com.quatadex.agent.ui.inbox

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.inbox.saf.ImportPrepareResult
import com.quatadex.agent.inbox.saf.LocalImportController
import com.quatadex.agent.inbox.saf.LocalSourceItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class LocalImportViewModel(
    clientDao: ClientDao,
    private val importController: LocalImportController,
) : ViewModel() {

    private val selectedClientId = MutableStateFlow<Long?>(null)
    /**
     * Filled only together with pendingConfirmation, so the dialog and its items are always
     * cleared as a pair.
     */
    private val pendingItems = MutableStateFlow<List<LocalSourceItem>>(emptyList())
    private val pendingConfirmation = MutableStateFlow<LargeBatchConfirmationState?>(null)
    private val scanError = MutableStateFlow<String?>(null)

    /**
     * WhileSubscribed(5_000) keeps collecting for five seconds after the last subscriber leaves,
     * so a short gap does not restart the client query; until the first combined value arrives,
     * collectors get a default LocalImportUiState().
     */
    val uiState: StateFlow<LocalImportUiState> = combine(
        clientDao.observeAll(),
        selectedClientId,
        importController.progress,
        pendingConfirmation,
        scanError,
    ) { clients, clientId, progress, confirmation, error ->
        LocalImportUiState(
            clients = clients,
            selectedClientId = clientId,
            progress = progress,
            pendingConfirmation = confirmation,
            scanError = error,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = LocalImportUiState(),
    )

    fun selectClient(clientId: Long?) {
        selectedClientId.value = clientId
    }

    fun onFolderSelected(treeUri: Uri?) {
        if (treeUri == null) return
        viewModelScope.launch {
            // Drops any earlier message first, so a later successful scan does not leave a stale
            // error on screen.
            scanError.value = null
            try {
                val result = importController.prepareTreeImport(treeUri)
                handlePrepareResult(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                scanError.value = "读取文件夹失败：${e.message ?: "请检查权限"}"
            }
        }
    }

    fun onUrisSelected(uris: List<Uri>) {
        if (uris.isEmpty()) return
        viewModelScope.launch {
            scanError.value = null
            try {
                val result = importController.prepareUrisImport(uris)
                handlePrepareResult(result)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                scanError.value = "读取所选文件失败：${e.message ?: "请重试"}"
            }
        }
    }

    fun confirmLargeBatch() {
        // The list is taken and cleared before launching, so a second tap finds it empty and
        // returns without importing twice.
        val pending = pendingItems.value
        pendingItems.value = emptyList()
        pendingConfirmation.value = null
        if (pending.isEmpty()) return
        // The client is read now, at confirm time, so a client picked while the dialog was open is
        // used.
        val clientId = selectedClientId.value
        viewModelScope.launch {
            importController.importItems(pending, clientId)
        }
    }

    fun dismissLargeBatch() {
        pendingItems.value = emptyList()
        pendingConfirmation.value = null
    }

    fun clearScanError() {
        scanError.value = null
    }

    /**
     * Runs inside the caller's try block, so an exception from importItems here is shown as a scan
     * error too.
     */
    private suspend fun handlePrepareResult(result: ImportPrepareResult) {
        when (result) {
            is ImportPrepareResult.Ready -> {
                if (result.items.isEmpty()) {
                    scanError.value = "所选文件夹中没有可导入的文件"
                    return
                }
                // Uses the client selected when the scan finishes, not when it started.
                importController.importItems(result.items, selectedClientId.value)
            }
            is ImportPrepareResult.NeedsLargeBatchConfirmation -> {
                pendingItems.value = result.items
                pendingConfirmation.value = LargeBatchConfirmationState(
                    totalCount = result.totalCount,
                    pdfCount = result.pdfCount,
                )
            }
        }
    }
}
