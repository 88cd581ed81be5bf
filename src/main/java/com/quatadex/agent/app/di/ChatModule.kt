/*
 * Builds the chat layer's Koin bindings, each a lazily created singleton shared by everything that
 * resolves it. The conversation store, context assembler and agent loop are resolved by type. This
 * gives AgentLoop and DefaultChatService the same store and assembler instances, and the service
 * the same loop. Required dependencies such as the database, DAOs, Clock, DispatchersProvider, the
 * LLM-qualified Json, the app scope and the tool registry and executor must come from other loaded
 * modules, or resolution throws. Optional collaborators fall back to Empty, None or NoOp defaults.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.chat.AgentLoop
import com.quatadex.agent.chat.AssetPromptRepository
import com.quatadex.agent.chat.AttachmentImageEncoder
import com.quatadex.agent.chat.ChatConversationStore
import com.quatadex.agent.chat.ChatService
import com.quatadex.agent.chat.CompactionHook
import com.quatadex.agent.chat.CompositeTurnCompletionHook
import com.quatadex.agent.chat.ContextAssembler
import com.quatadex.agent.chat.DefaultChatService
import com.quatadex.agent.chat.DegradedContextStartProvider
import com.quatadex.agent.chat.DirectoryIndexProvider
import com.quatadex.agent.chat.FileAttachmentImageEncoder
import com.quatadex.agent.chat.MemorySnapshotProvider
import com.quatadex.agent.chat.PromptRepository
import com.quatadex.agent.chat.RoomChatConversationStore
import com.quatadex.agent.chat.ThreadGate
import com.quatadex.agent.chat.TurnCompletionHook
import com.quatadex.agent.compaction.LongInputOffloader
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.MessageFtsDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.tools.ToolExecutor
import com.quatadex.agent.tools.ToolRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * Chat-модуль, собирающий в Koin-графе `ChatService`.
 *
 * Bindings:
 * - [PromptRepository] на Android assets через [AssetPromptRepository].
 * - [ChatConversationStore] Room-backed реализация через [RoomChatConversationStore].
 * - [AttachmentImageEncoder] через [FileAttachmentImageEncoder].
 * - [ContextAssembler]
 * - [AgentLoop]
 * - [ChatService] фасад поверх всего выше.
 *
 * Optional hooks резолвятся через `getOrNull`; если binding не зарегистрирован,
 * подставляется default.
 *
 * [TurnCompletionHook] собирается через `getAll<TurnCompletionHook>()` и
 * заворачивается в [CompositeTurnCompletionHook].
 */
val chatModule: Module = module {
    // One gate instance per Koin graph, so every caller of the chat service shares the same gate.
    single { ThreadGate() }
    // androidContext() requires Koin to have been started with an Android context; otherwise
    // creating this repository fails.
    single<PromptRepository> {
        AssetPromptRepository(
            context = androidContext(),
            dispatchers = get<DispatchersProvider>(),
        )
    }
    single<AttachmentImageEncoder> {
        FileAttachmentImageEncoder(dispatchers = get<DispatchersProvider>())
    }
    // Bound under the interface type, so the plain get() calls below resolve this Room
    // implementation by ChatConversationStore.
    single<ChatConversationStore> {
        RoomChatConversationStore(
            database = get<DreamDatabase>(),
            clientDao = get<ClientDao>(),
            threadDao = get<ThreadDao>(),
            messageDao = get<MessageDao>(),
            attachmentDao = get<AttachmentDao>(),
            clock = get<Clock>(),
            messageFtsDao = get<MessageFtsDao>(),
        )
    }
    // The getOrNull lookups run only when this singleton is first created; a missing provider
    // yields the Empty or None default, not an error.
    single<ContextAssembler> {
        ContextAssembler(
            store = get(),
            promptRepository = get(),
            directoryIndexProvider = getOrNull<DirectoryIndexProvider>()
                ?: DirectoryIndexProvider.Empty,
            memorySnapshotProvider = getOrNull<MemorySnapshotProvider>()
                ?: MemorySnapshotProvider.Empty,
            imageEncoder = get(),
            // Degraded-context tier; когда provider не зарегистрирован, используется no-op.
            degradedContextStartProvider = getOrNull<DegradedContextStartProvider>()
                ?: DegradedContextStartProvider.None,
            json = get<Json>(qualifier = llmJsonQualifier),
        )
    }
    // llmClient and clock use untyped get(), so Koin resolves them from the constructor's
    // parameter types.
    single<AgentLoop> {
        AgentLoop(
            llmClient = get(),
            store = get(),
            contextAssembler = get(),
            toolRegistry = get<ToolRegistry>(),
            toolExecutor = get<ToolExecutor>(),
            clock = get(),
        )
    }
    // The qualifier selects the application-wide CoroutineScope rather than any other
    // CoroutineScope binding. If no TurnCompletionHook is registered, getAll returns an empty list
    // and the composite receives no hooks.
    single<ChatService> {
        DefaultChatService(
            appScope = get<CoroutineScope>(qualifier = appScopeQualifier),
            threadGate = get(),
            store = get(),
            contextAssembler = get(),
            agentLoop = get(),
            compactionHook = getOrNull<CompactionHook>() ?: CompactionHook.NoOp,
            turnCompletionHook = CompositeTurnCompletionHook(getAll<TurnCompletionHook>()),
            // Когда offloader не зарегистрирован, используется no-op.
            longInputOffloader = getOrNull<LongInputOffloader>()
                ?: LongInputOffloader.NoOp,
        )
    }
}
