/*
 * Sets up the Koin wiring for the agent's tools: a dedicated Json instance, the individual Tool
 * singletons, a ToolRegistry and a ToolExecutor. Tools are registered in two ways, as named
 * singles typed as Tool and as unnamed singles bound to Tool, and getAll gathers both kinds when
 * the registry is first requested. The executor takes that registry plus the qualified Json.
 * Document helpers are registered alongside, but they are not bound to Tool, so they stay out of
 * the registry.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.search.MessageSearchRepository
import com.quatadex.agent.doc.ImageSlicer
import com.quatadex.agent.doc.PdfPageRenderer
import com.quatadex.agent.doc.PdfTextExtractor
import com.quatadex.agent.doc.XlsxReader
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.ToolExecutor
import com.quatadex.agent.tools.ToolRegistry
import com.quatadex.agent.tools.builtin.ClientListTool
import com.quatadex.agent.tools.builtin.ClientUpdateStatusTool
import com.quatadex.agent.tools.builtin.FactSetTool
import com.quatadex.agent.tools.builtin.GenerateSketchTool
import com.quatadex.agent.tools.builtin.HistorySearchProvider
import com.quatadex.agent.tools.builtin.HistorySearchTool
import com.quatadex.agent.tools.builtin.KbListDirTool
import com.quatadex.agent.tools.builtin.KbReadFileTool
import com.quatadex.agent.tools.builtin.KbSearchTool
import com.quatadex.agent.tools.builtin.KbWriteFileTool
import com.quatadex.agent.tools.builtin.MemoryProposeOpsTool
import com.quatadex.agent.tools.builtin.MemoryQueryTool
import com.quatadex.agent.tools.builtin.ParsePdfTextTool
import com.quatadex.agent.tools.builtin.ParseXlsxTool
import com.quatadex.agent.tools.builtin.PresentReplyOptionsTool
import com.quatadex.agent.tools.builtin.WebSearchTool

import kotlinx.serialization.json.Json

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.StringQualifier
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * This qualifier keeps this Json apart from any unqualified Json binding, and ToolExecutor asks
 * for it by this name.
 */
val toolsJsonQualifier: StringQualifier = named("toolsJson")

val toolsModule: Module =
    module {
        single(toolsJsonQualifier) {
            // With these settings, unknown keys in parsed input are dropped instead of failing.
            // isLenient accepts loosely formatted JSON such as unquoted strings, and
            // encodeDefaults writes properties even when they hold their default values.
            Json {
                ignoreUnknownKeys = true
                isLenient = true
                encodeDefaults = true
            }
        }

        // Named bindings for tools that need deps from other modules.
        // They're then plugged into the collected tool list below.
        single<Tool>(named("web_search")) { WebSearchTool(get()) }
        single<Tool>(named("memory_query")) { MemoryQueryTool(get(), get(), get()) }
        single<Tool>(named("memory_propose_ops")) { MemoryProposeOpsTool(get(), get()) }
        single<Tool>(named("fact_set")) { FactSetTool(get()) }

        // HistorySearchTool bridges the data/search repo to the HistorySearchProvider
        // contract.
        single<Tool>(named("historySearchTool")) {
            // The repository is resolved once, when this single is created, and captured by the
            // provider object, so every search goes to that same repository instance.
            val repo: MessageSearchRepository = get()
            HistorySearchTool(
                object : HistorySearchProvider {
                    override suspend fun search(
                        threadId: Long,
                        query: String,
                        limit: Int,
                    ) = repo.searchInThread(threadId, query, limit)
                },
            )
        }

        // Collect every Tool binding, keeping the first tool for each name.
        single<ToolRegistry> {
            // Building the registry creates every Tool single, so a missing dependency in any tool
            // surfaces here.
            ToolRegistry(getAll<Tool>().distinctBy { it.name })
        }

        single {
            ToolExecutor(
                registry = get(),
                json = get(qualifier = toolsJsonQualifier),
            )
        }

        // KB + doc + builtin tools — auto-collected into the tool registry.
        single { KbListDirTool(get()) } bind Tool::class
        single { KbSearchTool(get()) } bind Tool::class
        single { KbReadFileTool(get()) } bind Tool::class
        single { KbWriteFileTool(get()) } bind Tool::class
        // XlsxReader is passed as a direct object reference, not resolved through Koin.
        single { ParseXlsxTool(get(), XlsxReader) } bind Tool::class
        single {
            ParsePdfTextTool(
                workspace = get(),
                pdfTextExtractor = get(),
                settingsRepository = get(),
            )
        } bind Tool::class
        single { PresentReplyOptionsTool() } bind Tool::class
        single { ClientListTool(get(), get()) } bind Tool::class
        single { ClientUpdateStatusTool(get(), get()) } bind Tool::class
        // The ClientDao is looked up inside the lambda, so it is resolved on each lookup call. An
        // id with no matching client gives a null name.
        single { GenerateSketchTool(get(), get(), clock = get(), clientNameLookup = { id -> get<ClientDao>().getById(id)?.name }) } bind Tool::class

        // Document primitives.
        single { ImageSlicer() }
        // This needs Koin to have been started with androidContext, or resolving the extractor
        // fails.
        single { PdfTextExtractor(androidContext()) }
        single { PdfPageRenderer() }
    }
