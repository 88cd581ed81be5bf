/*
 * Registers the compaction singletons with Koin: one degraded-window registry exposed under two
 * types, a settings-backed config provider, a Room-backed store, a workspace offloader, and the
 * engine that consumes the store, the config provider and the registry. The engine is also bound
 * as the compaction hook and as a named turn-completion hook, so all three bindings resolve to one
 * instance. Types not defined here, such as DreamDatabase, ContextAssembler or LlmClient, are
 * resolved by get when a singleton is first created and must be in the Koin graph by then.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.chat.CompactionHook
import com.quatadex.agent.chat.ContextAssembler
import com.quatadex.agent.chat.DegradedContextStartProvider
import com.quatadex.agent.chat.PromptRepository
import com.quatadex.agent.chat.ThreadGate
import com.quatadex.agent.chat.TurnCompletionHook
import com.quatadex.agent.compaction.CompactionConfigProvider
import com.quatadex.agent.compaction.CompactionEngine
import com.quatadex.agent.compaction.CompactionStore
import com.quatadex.agent.compaction.DegradedWindowRegistry
import com.quatadex.agent.compaction.LongInputOffloader
import com.quatadex.agent.compaction.RoomCompactionStore
import com.quatadex.agent.compaction.WorkspaceLongInputOffloader
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.CompactionDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.llm.LlmClient
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

val compactionModule: Module = module {
    single { DegradedWindowRegistry() }
    // Aliases the registry instance rather than creating a second one, so the windows the engine
    // records through it are the ones readers of DegradedContextStartProvider see.
    single<DegradedContextStartProvider> { get<DegradedWindowRegistry>() }
    // Passes the definition's Scope instead of a resolved SettingsRepository, deferring that
    // lookup from creation time to each getConfig call.
    single<CompactionConfigProvider> { SettingsCompactionConfigProvider(this) }

    single<CompactionStore> {
        RoomCompactionStore(
            database = get<DreamDatabase>(),
            threadDao = get<ThreadDao>(),
            messageDao = get<MessageDao>(),
            attachmentDao = get<AttachmentDao>(),
            compactionDao = get<CompactionDao>(),
            clientFactDao = get<ClientFactDao>(),
            memoryDao = get<MemoryDao>(),
            clock = get<Clock>(),
        )
    }

    single<LongInputOffloader> {
        WorkspaceLongInputOffloader(
            dataPaths = get<DataPaths>(),
            clock = get<Clock>(),
            dispatchers = get<DispatchersProvider>(),
        )
    }

    single<CompactionEngine> {
        CompactionEngine(
            store = get<CompactionStore>(),
            contextAssembler = get<ContextAssembler>(),
            threadGate = get<ThreadGate>(),
            llmClient = get<LlmClient>(),
            promptRepository = get<PromptRepository>(),
            configProvider = get<CompactionConfigProvider>(),
            degradedWindowRegistry = get<DegradedWindowRegistry>(),
            clock = get<Clock>(),
        )
    }

    // Both hook bindings return the engine singleton, so its state is shared with direct
    // CompactionEngine users.
    single<CompactionHook> { get<CompactionEngine>() }
    // Consumers receive this binding only by requesting TurnCompletionHook with the same
    // qualifier.
    single<TurnCompletionHook>(named("compactionTurnHook")) { get<CompactionEngine>() }
}
