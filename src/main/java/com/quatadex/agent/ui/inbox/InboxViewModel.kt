/*
 * Merges database streams, settings, optional link and batch-gate state, and local dialog state
 * into one `InboxUiState` stream. It also turns user actions into data-source calls and stage-2
 * enqueue requests. Each action runs on the IO dispatcher and reports its outcome as a one-shot
 * toast on `events`, kept separate from the persistent state. The create-client flow uses two
 * local state flows: opening the dialog sets a session id, and a successful create clears it.
 */
package com.quatadex.agent.ui.inbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.InboxItemEntity
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
import com.quatadex.agent.inbox.ilink.ILinkStateSnapshot
import com.quatadex.agent.inbox.stage2.InboxStage2Coordinator
import com.quatadex.agent.inbox.stage2.Stage2BatchGateState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class InboxViewModel(
    private val dataSource: InboxUiDataSource,
    private val settingsRepository: SettingsRepository,
    iLinkStateRepository: ILinkStateRepository? = null,
    private val stage2Coordinator: InboxStage2Coordinator? = null,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
) : ViewModel() {
    /**
     * A non-null value means the create-client dialog is open for that session; it feeds straight
     * into `uiState`.
     */
    private val createForSessionId = MutableStateFlow<String?>(null)
    private val createClientError = MutableStateFlow<String?>(null)
    /**
     * Tracks the in-flight create so a second submit is ignored until the first finishes.
     */
    private var createJob: Job? = null

    /**
     * Holds up to 16 undelivered events, so `emit` suspends only when all 16 are waiting, and
     * `tryEmit` fails instead of suspending.
     */
    internal val _events = MutableSharedFlow<InboxUiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<InboxUiEvent> = _events.asSharedFlow()

    /**
     * Without a repository this emits a single null, so `combine` still starts, and both WeChat
     * flags in the state come out false.
     */
    private val iLinkFlow = iLinkStateRepository?.observeState() ?: flowOf(null)
    private val batchGateFlow: Flow<Stage2BatchGateState> =
        stage2Coordinator?.batchGateState ?: flowOf(Stage2BatchGateState())

    /**
     * Nothing is emitted until all eight sources have produced a value; until then subscribers see
     * the default `InboxUiState()`. The upstream stays active for 5 seconds after the last
     * subscriber leaves, then stops.
     */
    val uiState: StateFlow<InboxUiState> = combine(
        dataSource.observeNeedsClient(),
        dataSource.observeAllItems(),
        dataSource.observeClients(),
        settingsRepository.settings.map { it.inboxProcessingPaused },
        iLinkFlow,
        createForSessionId,
        createClientError,
        batchGateFlow,
    ) { values ->
        @Suppress("UNCHECKED_CAST")
        val needsClientItems = values[0] as List<InboxItemEntity>
        @Suppress("UNCHECKED_CAST")
        val allItems = values[1] as List<InboxItemEntity>
        @Suppress("UNCHECKED_CAST")
        val clients = values[2] as List<ClientEntity>
        // The `values` indexes follow the argument order of the `combine` call above, so
        // reordering the arguments requires updating these casts.
        val paused = values[3] as Boolean
        val iLink = values[4] as ILinkStateSnapshot?
        val pendingSession = values[5] as String?
        val error = values[6] as String?
        val batchGate = values[7] as Stage2BatchGateState

        // Items are grouped by session and sorted by time. For example, a session with times 30,
        // 10 and 20 becomes 10, 20, 30: `source` comes from the item at 10 and `latestSourceTime`
        // is 30. Sessions are then ordered newest-latest first.
        val sessions = needsClientItems
            .groupBy { it.sessionId }
            .map { (sessionId, items) ->
                val sorted = items.sortedBy { it.sourceTime }
                // `suggestedClientId` is taken from the earliest item that carries one; later
                // suggestions are ignored.
                InboxNeedsClientSessionUi(
                    sessionId = sessionId,
                    source = sorted.first().source,
                    suggestedClientId = sorted.firstNotNullOfOrNull { it.suggestedClientId },
                    latestSourceTime = sorted.maxOf { it.sourceTime },
                    items = sorted,
                )
            }
            .sortedByDescending { it.latestSourceTime }

        // "Pending" counts both the received and extracted stages. `recentItems` is just the first
        // 20 items in the order the data source supplies.
        InboxUiState(
            pendingCount = allItems.count { it.stage == "received" || it.stage == "extracted" },
            needsClientCount = needsClientItems.size,
            archivedCount = allItems.count { it.stage == "archived" },
            failedCount = allItems.count { it.stage == "failed" },
            isProcessingPaused = paused,
            isWeChatBound = iLink?.isBoundAndActive == true,
            isWeChatExpired = iLink?.isExpired == true,
            needsClientSessions = sessions,
            clients = clients,
            recentItems = allItems.take(20),
            createForSessionId = pendingSession,
            createClientError = error,
            batchGateState = batchGate,
        )
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), InboxUiState())

    /**
     * The toggle reads the current value inside `update`, so the new value is computed from the
     * stored setting rather than from the UI state.
     */
    fun toggleProcessingPaused() {
        viewModelScope.launch(dispatchers.io) {
            val updated = settingsRepository.update { current ->
                current.copy(inboxProcessingPaused = !current.inboxProcessingPaused)
            }
            val message = if (updated.inboxProcessingPaused) {
                "已暂停后台整理（仍继续接收新消息）"
            } else {
                // Only resuming enqueues stage-2 work. Pausing schedules nothing and cancels
                // nothing here.
                stage2Coordinator?.enqueueIfNeeded()
                "已恢复后台整理"
            }
            _events.emit(InboxUiEvent.ShowToast(message))
        }
    }

    /**
     * Stage-2 processing is enqueued only after the assignment is written, so the batch sees the
     * session's new client.
     */
    fun assignSessionToClient(sessionId: String, client: ClientEntity) {
        viewModelScope.launch(dispatchers.io) {
            dataSource.assignSessionToClient(sessionId, client.id)
            stage2Coordinator?.enqueueIfNeeded()
            _events.emit(InboxUiEvent.ShowToast("已归到「${client.name}」，等待后台整理归档"))
        }
    }

    /**
     * Sends a toast without suspending; no data changes. If the buffer is full, the toast is
     * dropped.
     */
    fun keepSessionDeferred() {
        _events.tryEmit(InboxUiEvent.ShowToast("已暂留在收件箱，随时可点击客户按钮归属"))
    }

    /**
     * Clears any earlier error first, so a reopened dialog starts clean.
     */
    fun openCreateClientForSession(sessionId: String) {
        createClientError.value = null
        createForSessionId.value = sessionId
    }

    fun dismissCreateClientDialog() {
        createClientError.value = null
        createForSessionId.value = null
    }

    /**
     * A blank name sets an error and leaves the dialog open. Otherwise the client is created and
     * assigned, stage 2 is enqueued, and then the dialog state is cleared.
     */
    fun createClientAndAssign(name: String, community: String, phone: String) {
        // Returns early when no dialog is open, because there would be no session to assign.
        val sessionId = createForSessionId.value ?: return
        if (createJob?.isActive == true) return
        val clientName = name.trim()
        if (clientName.isEmpty()) {
            createClientError.value = "请输入客户称呼或姓名"
            return
        }
        createJob = viewModelScope.launch(dispatchers.io) {
            val client = dataSource.createClient(
                clientName,
                community.trim(),
                phone.trim(),
            )
            dataSource.assignSessionToClient(sessionId, client.id)
            stage2Coordinator?.enqueueIfNeeded()
            // The dialog closes only after the assignment succeeds, so it stays open while the
            // work is running.
            createForSessionId.value = null
            createClientError.value = null
            _events.emit(InboxUiEvent.ShowToast("已新建「${client.name}」并完成归属"))
        }
    }

    /**
     * Does nothing when no coordinator is present. The toast reports the extracted-item and
     * archived-session counts from the run result.
     */
    fun confirmLargeBatchRun() {
        val coordinator = stage2Coordinator ?: return
        viewModelScope.launch(dispatchers.io) {
            val result = coordinator.confirmLargeBatchAndRun()
            _events.emit(
                InboxUiEvent.ShowToast(
                    "已确认大批量整理：提取 ${result.extractedCount} 条，归档 ${result.archivedSessions} 个会话",
                ),
            )
        }
    }

    fun dismissLargeBatchPrompt() {
        stage2Coordinator?.dismissBatchGatePrompt()
    }
}

/**
 * Adapts eight flows to the list-based `combine`; the array passed to `transform` keeps the `f1`
 * to `f8` order.
 */
private fun <R> combine(
    f1: Flow<*>, f2: Flow<*>, f3: Flow<*>, f4: Flow<*>,
    f5: Flow<*>, f6: Flow<*>, f7: Flow<*>, f8: Flow<*>,
    transform: (Array<Any?>) -> R,
): Flow<R> = combine(listOf(f1, f2, f3, f4, f5, f6, f7, f8)) { transform(it) }
