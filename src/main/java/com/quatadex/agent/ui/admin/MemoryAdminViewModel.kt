/*
 * Drives the memory admin screen. Private MutableStateFlows hold the user's choices, flatMapLatest
 * switches the memory and fact queries to the selected scope, and combine turns database rows plus
 * those choices into one MemoryAdminUiState. A collector started in init rebuilds the snapshot
 * preview whenever the scope, its rows or a refresh counter change. Every mutation goes through
 * submitMutation, which calls the data source on the io dispatcher, tracks a busy count, refreshes
 * the snapshot when a change is applied and reports the outcome as a toast on the events
 * SharedFlow. The top-level groupOpsByDay and summarizeOpChange turn op-log rows into labelled day
 * groups.
 */
package com.quatadex.agent.ui.admin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quatadex.agent.core.common.DefaultDispatchersProvider
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.ClientFactEntity
import com.quatadex.agent.data.db.entity.MemoryItemEntity
import com.quatadex.agent.data.db.entity.MemoryOpEntity
import com.quatadex.agent.memory.CommitResult
import com.quatadex.agent.memory.MemoryCommitResult
import com.quatadex.agent.ui.components.formatFactKeyLabel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemoryAdminViewModel(
    private val dataSource: MemoryAdminUiDataSource,
    private val dispatchers: DispatchersProvider = DefaultDispatchersProvider(),
) : ViewModel() {
    /**
     * Null selects the global scope; this flow feeds both scoped queries, uiState and the snapshot
     * collector.
     */
    private val selectedClientId = MutableStateFlow<Long?>(null)
    private val selectedTab = MutableStateFlow(MemoryAdminTab.MEMORIES)
    private val editingMemory = MutableStateFlow<MemoryItemUi?>(null)
    private val editingFact = MutableStateFlow<ClientFactUi?>(null)
    private val isBusy = MutableStateFlow(false)
    /**
     * Counts mutations still running so overlapping ones are handled: two overlapping calls go
     * 0→1→2, the first to finish leaves 1 and isBusy stays true, and only the second brings it to
     * 0.
     */
    private var busyCount = 0
    /**
     * Mutations run concurrently on io threads, so every change to busyCount happens under this
     * lock.
     */
    private val busyLock = Any()
    private val snapshotText = MutableStateFlow("")
    /**
     * The value itself is meaningless; incrementing it forces a new emission, because a StateFlow
     * ignores a value equal to its current one.
     */
    private val snapshotRefreshSignal = MutableStateFlow(0L)

    /**
     * With no replay, events sent while nothing collects are not kept; the extra buffer of 16 lets
     * tryEmit succeed without suspending while collectors lag.
     */
    private val _events = MutableSharedFlow<MemoryAdminUiEvent>(extraBufferCapacity = 16)
    val events: SharedFlow<MemoryAdminUiEvent> = _events.asSharedFlow()

    /**
     * flatMapLatest cancels the old scope's query when the selection changes, so rows for a
     * previous client stop arriving after a switch.
     */
    private val scopedMemoriesFlow = selectedClientId.flatMapLatest { clientId ->
        val scopeType = if (clientId == null) "global" else "client"
        dataSource.observeMemories(scopeType, clientId)
    }

    /**
     * The global scope has no facts, so an empty list is emitted without querying.
     */
    private val scopedFactsFlow = selectedClientId.flatMapLatest { clientId ->
        if (clientId == null) {
            flowOf(emptyList())
        } else {
            dataSource.observeFacts(clientId)
        }
    }

    /**
     * Ten flows exceed the typed combine overloads, so values arrive as an array in argument order
     * and are cast by index; reordering the arguments means updating every index below. Nothing is
     * produced until each source has emitted once, and initialValue is shown until then.
     */
    val uiState: StateFlow<MemoryAdminUiState> = combine(
        selectedClientId,
        selectedTab,
        dataSource.observeClients(),
        scopedMemoriesFlow,
        scopedFactsFlow,
        dataSource.observeRecentOps(limit = 200),
        snapshotText,
        editingMemory,
        editingFact,
        isBusy,
    ) { values: Array<Any?> ->
        @Suppress("UNCHECKED_CAST")
        val clientIdValue = values[0] as Long?
        @Suppress("UNCHECKED_CAST")
        val tabValue = values[1] as MemoryAdminTab
        @Suppress("UNCHECKED_CAST")
        val clientsValue = values[2] as List<ClientEntity>
        @Suppress("UNCHECKED_CAST")
        val memoriesValue = values[3] as List<MemoryItemEntity>
        @Suppress("UNCHECKED_CAST")
        val factsValue = values[4] as List<ClientFactEntity>
        @Suppress("UNCHECKED_CAST")
        val opsValue = values[5] as List<MemoryOpEntity>
        @Suppress("UNCHECKED_CAST")
        val snapshotTextValue = values[6] as String
        @Suppress("UNCHECKED_CAST")
        val editingMemoryValue = values[7] as MemoryItemUi?
        @Suppress("UNCHECKED_CAST")
        val editingFactValue = values[8] as ClientFactUi?
        @Suppress("UNCHECKED_CAST")
        val isBusyValue = values[9] as Boolean

        // Entity rows are mapped to UI models here, so the screen never holds database entities.
        MemoryAdminUiState(
            selectedClientId = clientIdValue,
            selectedTab = tabValue,
            clients = clientsValue.map {
                MemoryAdminClientOption(
                    id = it.id,
                    name = it.name,
                    community = it.community,
                )
            },
            memories = memoriesValue.map { item ->
                MemoryItemUi(
                    id = item.id,
                    version = item.version,
                    level = item.level,
                    kind = item.kind,
                    content = item.content,
                    confidence = item.confidence,
                    status = item.status,
                    pinned = item.pinned,
                    sourceRef = item.sourceRef,
                    updatedAt = item.updatedAt,
                )
            },
            facts = factsValue.map { fact ->
                ClientFactUi(
                    clientId = fact.clientId,
                    factKey = fact.factKey,
                    factLabel = formatFactKeyLabel(fact.factKey),
                    valueText = fact.valueText,
                    unit = fact.unit,
                    confidence = fact.confidence,
                    version = fact.version,
                    sourceRef = fact.sourceRef,
                    updatedAt = fact.updatedAt,
                )
            },
            opDayGroups = groupOpsByDay(opsValue),
            snapshotPreview = snapshotTextValue,
            editingMemory = editingMemoryValue,
            editingFact = editingFactValue,
            isBusy = isBusyValue,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = MemoryAdminUiState(),
    )

    init {
        // This collector lives as long as the view model, independent of uiState subscribers; the
        // row lists are combined only so a change to the scope's data also rebuilds the snapshot.
        viewModelScope.launch(dispatchers.io) {
            combine(
                selectedClientId,
                scopedMemoriesFlow,
                scopedFactsFlow,
                snapshotRefreshSignal,
            ) { clientId, _, _, _ ->
                clientId
            }.collect { clientId ->
                val snapshot = dataSource.getMemorySnapshot(
                    clientId = clientId,
                    isGlobalThread = clientId == null,
                )
                // Writing here flows into uiState through the snapshotText source of the combine
                // above.
                snapshotText.value = snapshot
            }
        }
    }

    /**
     * Changing selectedClientId already restarts the scoped queries and the snapshot collector;
     * refreshSnapshot additionally bumps the counter.
     */
    fun selectScope(clientId: Long?) {
        selectedClientId.value = clientId
        // FACTS has nothing to show in the global scope, so the view falls back to MEMORIES.
        if (clientId == null && selectedTab.value == MemoryAdminTab.FACTS) {
            selectedTab.value = MemoryAdminTab.MEMORIES
        }
        refreshSnapshot()
    }

    fun selectTab(tab: MemoryAdminTab) {
        selectedTab.value = tab
    }

    fun refreshSnapshot() {
        snapshotRefreshSignal.update { it + 1 }
    }

    fun openEditMemory(item: MemoryItemUi) {
        editingMemory.value = item
    }

    fun dismissEditMemory() {
        editingMemory.value = null
    }

    /**
     * Input is trimmed first; blank input only shows a toast and leaves the editor open.
     */
    fun confirmEditMemory(item: MemoryItemUi, newContent: String) {
        val normalized = newContent.trim()
        if (normalized.isEmpty()) {
            _events.tryEmit(MemoryAdminUiEvent.ShowToast("记忆内容不能为空"))
            return
        }
        // item.version is the version shown to the user, letting the data source answer with a
        // Conflict if the row changed since.
        submitMutation("已更新记忆内容") {
            dataSource.updateMemoryItem(
                itemId = item.id,
                expectedVersion = item.version,
                content = normalized,
                pinned = null,
                reason = "管理员手动编辑记忆",
            )
        }
        // submitMutation only launches a coroutine, so the editor closes at once, before the
        // result or its toast arrives.
        editingMemory.value = null
    }

    fun togglePinMemory(item: MemoryItemUi) {
        // The new pin state comes from the item as passed in, not from a fresh read of the row.
        val next = !item.pinned
        submitMutation(successToast = if (next) "已置顶锁定记忆" else "已取消置顶") {
            dataSource.updateMemoryItem(
                itemId = item.id,
                expectedVersion = item.version,
                content = null,
                pinned = next,
                reason = if (next) "管理员置顶锁定记忆" else "管理员取消置顶记忆",
            )
        }
    }

    fun deleteMemory(item: MemoryItemUi) {
        submitMutation("已删除记忆条目") {
            dataSource.deleteMemoryItem(
                itemId = item.id,
                expectedVersion = item.version,
                reason = "管理员删除记忆",
            )
        }
    }

    fun openEditFact(fact: ClientFactUi) {
        editingFact.value = fact
    }

    fun dismissEditFact() {
        editingFact.value = null
    }

    fun confirmEditFact(fact: ClientFactUi, newValueText: String, newUnit: String) {
        val normalizedValue = newValueText.trim()
        if (normalizedValue.isEmpty()) {
            _events.tryEmit(MemoryAdminUiEvent.ShowToast("硬事实值不能为空"))
            return
        }
        // A blank unit becomes null, so clearing the unit field sends no unit rather than an empty
        // string.
        val normalizedUnit = newUnit.trim().ifEmpty { null }
        submitMutation("已更新客户硬事实") {
            dataSource.upsertClientFact(
                clientId = fact.clientId,
                factKey = fact.factKey,
                valueText = normalizedValue,
                unit = normalizedUnit,
                expectedVersion = fact.version,
                reason = "管理员手动修正硬事实",
            )
        }
        // As with memory edits, the fact editor closes before the upsert finishes.
        editingFact.value = null
    }

    fun undoOp(opId: Long) {
        submitMutation("已撤销该条变更并刷新快照") {
            dataSource.undoOp(opId = opId)
        }
    }

    fun undoBatch(batchId: String) {
        submitMutation("已整批撤销变更并刷新快照") {
            dataSource.undoBatch(batchId = batchId)
        }
    }

    /**
     * The action and the snapshot reload run on the io dispatcher. The finally block releases this
     * mutation's busy count even if the action throws.
     */
    private fun submitMutation(
        successToast: String,
        action: suspend () -> CommitResult,
    ) {
        // The busy count is raised inside the coroutine, on the io dispatcher, and isBusy is
        // updated under busyLock.
        viewModelScope.launch(dispatchers.io) {
            adjustBusy(1)
            try {
                // Only Applied and FactConflictCreated refresh the snapshot; NoOp, Conflict and
                // Rejected only report their reason. The else branch handles any other
                // CommitResult the same way as Applied.
                when (val commitResult = action()) {
                    is MemoryCommitResult.Applied -> {
                        // The snapshot is reloaded before the success toast is emitted, so the
                        // preview is current by the time the toast is sent.
                        refreshSnapshotNow()
                        _events.emit(MemoryAdminUiEvent.ShowToast(successToast))
                    }

                    is MemoryCommitResult.FactConflictCreated -> {
                        refreshSnapshotNow()
                        _events.emit(
                            MemoryAdminUiEvent.ShowToast("已生成硬事实冲突待确认"),
                        )
                    }

                    is MemoryCommitResult.NoOp -> {
                        _events.emit(MemoryAdminUiEvent.ShowToast(commitResult.reason))
                    }

                    is MemoryCommitResult.Conflict -> {
                        _events.emit(
                            MemoryAdminUiEvent.ShowToast("版本冲突：${commitResult.reason}"),
                        )
                    }

                    is MemoryCommitResult.Rejected -> {
                        _events.emit(
                            MemoryAdminUiEvent.ShowToast("操作被拒绝：${commitResult.reason}"),
                        )
                    }

                    else -> {
                        refreshSnapshotNow()
                        _events.emit(MemoryAdminUiEvent.ShowToast(successToast))
                    }
                }
            } finally {
                // Runs even if action or the snapshot reload throws, so isBusy cannot stay stuck
                // on true.
                adjustBusy(-1)
            }
        }
    }

    private fun adjustBusy(delta: Int) {
        synchronized(busyLock) {
            busyCount += delta
            isBusy.value = busyCount > 0
        }
    }

    /**
     * Reads the current selection, writes the snapshot text directly, then bumps the counter so
     * the init collector also rebuilds it from the latest rows.
     */
    private suspend fun refreshSnapshotNow() {
        val clientId = selectedClientId.value
        snapshotText.value = dataSource.getMemorySnapshot(
            clientId = clientId,
            isGlobalThread = clientId == null,
        )
        snapshotRefreshSignal.update { it + 1 }
    }
}

/**
 * Ops are sorted newest id first and grouped by calendar day; groupBy keeps first-seen order, so
 * days appear in the order of their highest id. batchActiveCount counts the not-undone ops of the
 * same batch within this list only: a batch of three with one undone gives 2 on all three items.
 */
fun groupOpsByDay(ops: List<MemoryOpEntity>): List<MemoryOpDayGroup> {
    if (ops.isEmpty()) return emptyList()
    // Shanghai timezone for the day and time labels
    val zone = TimeZone.getTimeZone("Asia/Shanghai")
    // SimpleDateFormat instances are not thread-safe, so each call builds its own pair.
    val dayFmt = SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).apply { timeZone = zone }
    val timeFmt = SimpleDateFormat("HH:mm:ss", Locale.CHINA).apply { timeZone = zone }
    val activeBatchCount = ops
        .filter { it.undoneAt == null }
        .groupingBy { it.batchId }
        .eachCount()

    return ops
        .sortedByDescending { it.id }
        .groupBy { op ->
            dayFmt.format(Date(op.createdAt))
        }
        .map { (day, group) ->
            MemoryOpDayGroup(
                dateLabel = day,
                ops = group.map { op ->
                    MemoryOpUiItem(
                        id = op.id,
                        batchId = op.batchId,
                        actor = op.actor,
                        action = op.action,
                        targetTable = op.targetTable,
                        targetId = op.targetId,
                        summary = summarizeOpChange(op),
                        reason = op.reason,
                        timeLabel = timeFmt.format(Date(op.createdAt)),
                        createdAt = op.createdAt,
                        undoneAt = op.undoneAt,
                        batchActiveCount = activeBatchCount[op.batchId] ?: 0
                    )
                }
            )
        }
}

/**
 * Each JSON side is cut to its first 60 characters and newlines become spaces so the summary stays
 * on one line; the format depends on which sides exist, for example only afterJson gives "action
 * table#id：after".
 */
private fun summarizeOpChange(op: MemoryOpEntity): String {
    val before = op.beforeJson?.take(60)?.replace("\n", " ")
    val after = op.afterJson?.take(60)?.replace("\n", " ")
    return when {
        before != null && after != null -> "${op.action} ${op.targetTable}#${op.targetId}：$before -> $after"
        after != null -> "${op.action} ${op.targetTable}#${op.targetId}：$after"
        before != null -> "${op.action} ${op.targetTable}#${op.targetId}（原：$before）"
        else -> "${op.action} ${op.targetTable}#${op.targetId}"
    }
}
