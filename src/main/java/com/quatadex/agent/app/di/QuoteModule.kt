/*
 * Declares the Koin singletons for quoting, which are created lazily on first lookup, so
 * declaration order here does not matter. Each get() resolves by type at that moment.
 * DreamDatabase, the DAOs, Clock, DispatchersProvider, DataPaths and the qualified Json must be
 * registered in modules loaded alongside this one, or the first lookup that needs them throws.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.dao.QuoteDao
import com.quatadex.agent.quote.DefaultQuoteExportService
import com.quatadex.agent.quote.DefaultQuoteRepository
import com.quatadex.agent.quote.PdfQuoteRenderer
import com.quatadex.agent.quote.QuoteCalculator
import com.quatadex.agent.quote.QuoteExportService
import com.quatadex.agent.quote.QuoteFacade
import com.quatadex.agent.quote.QuoteTransactionRunner
import com.quatadex.agent.quote.QuotedTotalFactUpdater
import com.quatadex.agent.quote.RoomQuoteTransactionRunner
import com.quatadex.agent.quote.RoomQuotedTotalFactUpdater
import com.quatadex.agent.quote.XlsxQuoteWriter
import com.quatadex.agent.tools.Tool
import com.quatadex.agent.tools.builtin.QuoteCalculateTool
import com.quatadex.agent.tools.builtin.QuoteExportPdfTool
import com.quatadex.agent.tools.builtin.QuoteExportXlsxTool

import kotlinx.serialization.json.Json

import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Composition root for the quote subsystem.
 *
 * Wires the [QuoteCalculator], the Room-backed [QuoteFacade]
 * (with its [QuoteTransactionRunner] and [QuotedTotalFactUpdater]
 * collaborators), the orchestrating [QuoteExportService], and the three
 * quote tools, each registered under its own type and also bound to [Tool].
 */
val quoteModule: Module = module {
    single { QuoteCalculator() }

    // The renderer and writer are registered under their concrete types, which is how the export
    // service below requests them.
    single { PdfQuoteRenderer(get<DispatchersProvider>()) }

    single { XlsxQuoteWriter(get<DispatchersProvider>()) }

    // single<T> registers only under the interface, so looking up RoomQuoteTransactionRunner by
    // its own type would fail.
    single<QuoteTransactionRunner> {
        RoomQuoteTransactionRunner(get<DreamDatabase>())
    }

    single<QuotedTotalFactUpdater> {
        RoomQuotedTotalFactUpdater(
            clientFactDao = get<ClientFactDao>(),
            memoryDao = get<MemoryDao>(),
        )
    }

    // Every Json here is fetched with toolsJsonQualifier. A plain get<Json>() would look up a
    // different, unqualified definition.
    single<QuoteFacade> {
        DefaultQuoteRepository(
            quoteDao = get<QuoteDao>(),
            quotedTotalFactUpdater = get<QuotedTotalFactUpdater>(),
            transactionRunner = get<QuoteTransactionRunner>(),
            clock = get<Clock>(),
            json = get<Json>(toolsJsonQualifier),
        )
    }

    // androidContext() throws unless Koin was started with an Android context. This service and
    // QuoteCalculateTool receive the same QuoteFacade singleton.
    single<QuoteExportService> {
        DefaultQuoteExportService(
            context = androidContext(),
            dataPaths = get<DataPaths>(),
            quoteFacade = get<QuoteFacade>(),
            clientDao = get<ClientDao>(),
            pdfRenderer = get<PdfQuoteRenderer>(),
            xlsxWriter = get<XlsxQuoteWriter>(),
            clock = get<Clock>(),
            dispatchers = get<DispatchersProvider>(),
            json = get<Json>(toolsJsonQualifier),
        )
    }

    single {
        QuoteCalculateTool(
            calculator = get<QuoteCalculator>(),
            quoteFacade = get<QuoteFacade>(),
            clock = get<Clock>(),
            json = get<Json>(toolsJsonQualifier),
        )
    } bind Tool::class

    // Both export tools share the single QuoteExportService instance.
    single {
        QuoteExportPdfTool(
            exportService = get<QuoteExportService>(),
            json = get<Json>(toolsJsonQualifier),
        )
    } bind Tool::class

    single {
        QuoteExportXlsxTool(
            exportService = get<QuoteExportService>(),
            json = get<Json>(toolsJsonQualifier),
        )
    } bind Tool::class
}
