/*
 * Registers the memory subsystem with Koin as lazily created singletons, so each type resolves to
 * one shared instance per container. The database, DAOs, clock, dispatchers, application scope and
 * LLM dependencies are fetched with get() and must be bound in the same container before any of
 * these is first requested. FactRepository, MemoryRepository and MemoryExtractor all receive the
 * same MemoryWriter, so their writes pass through one writer. One SafetyScanner instance is
 * likewise shared by the writer, both repositories, the snapshot builder and the extractor.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.chat.MemorySnapshotProvider
import com.quatadex.agent.chat.PromptRepository
import com.quatadex.agent.chat.TurnCompletionHook
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.FactConflictDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.llm.LlmClient
import com.quatadex.agent.llm.LlmConfigProvider
import com.quatadex.agent.memory.DefaultMemoryWriter
import com.quatadex.agent.memory.FactRepository
import com.quatadex.agent.memory.MemoryExtractor
import com.quatadex.agent.memory.MemoryRepository
import com.quatadex.agent.memory.MemoryTransactionRunner
import com.quatadex.agent.memory.MemoryWriter
import com.quatadex.agent.memory.RoomMemoryTransactionRunner
import com.quatadex.agent.memory.SafetyScanner
import com.quatadex.agent.memory.SnapshotBuilder
import kotlinx.coroutines.CoroutineScope
import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * The extractor is registered as a TurnCompletionHook only under this qualifier, so any lookup of
 * that hook must pass the same qualifier to find it.
 */
val memoryTurnHookQualifier: StringQualifier = named("memoryTurnHook")

/**
 * Koin wiring for the memory subsystem.
 */
val memoryModule: Module = module {
    single { SafetyScanner() }

    single<MemoryTransactionRunner> {
        RoomMemoryTransactionRunner(get<DreamDatabase>())
    }

    // Bound to the MemoryWriter interface, so consumers resolve it by that type rather than by
    // DefaultMemoryWriter.
    single<MemoryWriter> {
        DefaultMemoryWriter(
            appScope = get<CoroutineScope>(appScopeQualifier),
            dispatchers = get<DispatchersProvider>(),
            memoryDao = get<MemoryDao>(),
            clientFactDao = get<ClientFactDao>(),
            factConflictDao = get<FactConflictDao>(),
            threadDao = get<ThreadDao>(),
            safetyScanner = get<SafetyScanner>(),
            txRunner = get<MemoryTransactionRunner>(),
            clock = get<Clock>(),
        )
    }

    single<FactRepository> {
        FactRepository(
            clientFactDao = get<ClientFactDao>(),
            factConflictDao = get<FactConflictDao>(),
            memoryWriter = get<MemoryWriter>(),
        )
    }

    single<MemoryRepository> {
        MemoryRepository(
            memoryDao = get<MemoryDao>(),
            memoryWriter = get<MemoryWriter>(),
            safetyScanner = get<SafetyScanner>(),
            clock = get<Clock>(),
        )
    }

    // SnapshotBuilder is exposed only as MemorySnapshotProvider, so a lookup by SnapshotBuilder
    // finds no binding in this module.
    single<MemorySnapshotProvider> {
        SnapshotBuilder(
            clientDao = get<ClientDao>(),
            clientFactDao = get<ClientFactDao>(),
            memoryDao = get<MemoryDao>(),
            safetyScanner = get<SafetyScanner>(),
            clock = get<Clock>(),
        )
    }

    single<MemoryExtractor> {
        MemoryExtractor(
            threadDao = get<ThreadDao>(),
            messageDao = get<MessageDao>(),
            memoryDao = get<MemoryDao>(),
            memoryWriter = get<MemoryWriter>(),
            safetyScanner = get<SafetyScanner>(),
            llmClient = get<LlmClient>(),
            llmConfigProvider = get<LlmConfigProvider>(),
            promptRepository = get<PromptRepository>(),
            clock = get<Clock>(),
        )
    }

    // Returns the existing MemoryExtractor singleton instead of building a new one, so the hook
    // and direct MemoryExtractor lookups share one instance and its state.
    single<TurnCompletionHook>(memoryTurnHookQualifier) { get<MemoryExtractor>() }
}
