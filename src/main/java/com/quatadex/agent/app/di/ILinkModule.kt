/*
 * Builds the Koin singletons for the iLink inbox, where each `single` is created once and then
 * shared by every dependent. The three qualifiers keep its JSON settings, HTTP client and
 * coroutine scope apart from other definitions of those types. Protocol traces flow from the API
 * into the raw log buffer through a callback. The batch processor and media coordinator share one
 * scope, one Json and one credential vault. The service controller is also published as the inbox
 * source.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.inbox.InboxSource
import com.quatadex.agent.inbox.SessionSplitter
import com.quatadex.agent.inbox.ilink.AndroidILinkServiceController
import com.quatadex.agent.inbox.ilink.CdnDownloader
import com.quatadex.agent.inbox.ilink.ILinkApi
import com.quatadex.agent.inbox.ilink.ILinkBatchProcessor
import com.quatadex.agent.inbox.ilink.ILinkFacade
import com.quatadex.agent.inbox.ilink.ILinkInboundMapper
import com.quatadex.agent.inbox.ilink.ILinkLifecycleCoordinator
import com.quatadex.agent.inbox.ilink.ILinkMediaCredentialVault
import com.quatadex.agent.inbox.ilink.ILinkNotificationHelper
import com.quatadex.agent.inbox.ilink.ILinkRawLogBuffer
import com.quatadex.agent.inbox.ilink.ILinkServiceController
import com.quatadex.agent.inbox.ilink.ILinkStateRepository
import com.quatadex.agent.inbox.ilink.InboxTransactionRunner
import com.quatadex.agent.inbox.ilink.MediaDownloadCoordinator
import com.quatadex.agent.inbox.ilink.OkHttpILinkApi
import com.quatadex.agent.inbox.ilink.QrGallerySaver
import com.quatadex.agent.inbox.ilink.RoomInboxTransactionRunner
import com.quatadex.agent.inbox.ilink.Stage1ILinkBatchProcessor
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Qualifiers are needed because the graph may hold other Json, OkHttpClient or CoroutineScope
 * singletons, and an unqualified `get()` would pick one of those instead.
 */
val ilinkJsonQualifier = named("ilinkJson")
val ilinkHttpClientQualifier = named("ilinkHttpClient")
val inboxScopeQualifier = named("inboxScope")

/** The WeChat (iLink) part of [inboxModule]. */
val ilinkModule = module {
    // The API's own Json instance is reused, so the mapper, vault, coordinator and log buffer
    // encode and decode with the same settings as the wire calls.
    single<Json>(ilinkJsonQualifier) { OkHttpILinkApi.defaultJson }
    single {
        ILinkRawLogBuffer(
            clock = get(),
            appLogger = get(),
            persistFile = File(get<DataPaths>().logsDir, "ilink-raw.jsonl"),
            json = get(ilinkJsonQualifier),
        )
    }
    // The downloader and the API share this one client and its connection pool.
    single(ilinkHttpClientQualifier) {
        // The call timeout covers the whole exchange, so a response is cut at 45 s even when no
        // single read waits longer than 40 s.
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(40, TimeUnit.SECONDS)
            .callTimeout(45, TimeUnit.SECONDS)
            .build()
    }
    single<ILinkApi> {
        // The buffer is resolved once here, so the trace lambda writes to that singleton for the
        // API's whole lifetime.
        val rawLog = get<ILinkRawLogBuffer>()
        OkHttpILinkApi(
            httpClient = get(ilinkHttpClientQualifier),
            dispatchers = get(),
            json = get(ilinkJsonQualifier),
            onProtocolTrace = { trace -> rawLog.record(trace) },
        )
    }
    // Resolves to the same instance as ILinkApi; asking for either type returns one object.
    single<ILinkFacade> { get<ILinkApi>() }
    single { CdnDownloader(get(ilinkHttpClientQualifier), get(), get()) }
    single { ILinkInboundMapper(get(ilinkJsonQualifier)) }
    single { ILinkStateRepository(get(), get()) }
    // SupervisorJob keeps one failed child coroutine from cancelling the scope and the other jobs
    // in it.
    single<CoroutineScope>(inboxScopeQualifier) {
        CoroutineScope(SupervisorJob() + get<DispatchersProvider>().io)
    }
    single { SessionSplitter() }
    single<InboxTransactionRunner> { RoomInboxTransactionRunner(get()) }
    single { ILinkMediaCredentialVault(get(), get(ilinkJsonQualifier)) }
    single {
        MediaDownloadCoordinator(
            inboxDao = get(),
            cdnDownloader = get(),
            logger = get(),
            dispatchers = get(),
            appScope = get(inboxScopeQualifier),
            json = get(ilinkJsonQualifier),
            stage2Trigger = get(),
            mediaCredentialVault = get(),
        )
    }
    // The processor shares the scope, coordinator and vault singletons with the media path, so
    // work launched by either runs on the same IO scope.
    single<ILinkBatchProcessor> {
        Stage1ILinkBatchProcessor(
            mapper = get(),
            stateRepository = get(),
            iLinkStateDao = get(),
            inboxDao = get(),
            clientDao = get(),
            iLinkApi = get(),
            sessionSplitter = get(),
            mediaDownloadCoordinator = get(),
            transactionRunner = get(),
            logger = get(),
            dispatchers = get(),
            clock = get(),
            appScope = get(inboxScopeQualifier),
            stage2Trigger = get(),
            dbMeta = get<DreamDatabase>().dbMetaDao(),
            mediaCredentialVault = get(),
        )
    }
    single { ILinkNotificationHelper(androidContext()) }
    single<ILinkServiceController> {
        AndroidILinkServiceController(androidContext(), get(), get(), get())
    }
    // The controller is also registered as an InboxSource under the "wechat_ilink" name, so code
    // that asks for that source gets this same controller.
    single<InboxSource>(named("wechat_ilink")) { get<ILinkServiceController>() }
    single {
        ILinkLifecycleCoordinator(
            context = androidContext(),
            stateRepository = get(),
            serviceController = get(),
            logger = get(),
            dispatchers = get(),
        )
    }
    single { QrGallerySaver(androidContext()) }
}
