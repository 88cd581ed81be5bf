/*
 * Registers the inbox feature's singletons in a Koin module: local document import, share
 * ingestion, budget checks and the second-stage pipeline of extraction, archiving, running and
 * coordination. Each single is built the first time it is requested and reused afterwards. Its
 * constructor arguments come from the container, with each get() typed by the parameter in that
 * position. Several entries also publish one instance under an interface, so callers asking for
 * the interface and for the concrete class share state.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.doc.XlsxReader
import com.quatadex.agent.inbox.BudgetGuard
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
import com.quatadex.agent.inbox.saf.AndroidLocalDocumentSource
import com.quatadex.agent.inbox.saf.LocalDocumentSource
import com.quatadex.agent.inbox.saf.LocalImportController
import com.quatadex.agent.inbox.share.ShareFacade
import com.quatadex.agent.inbox.share.ShareIngestionService
import com.quatadex.agent.inbox.stage2.BatchArchiver
import com.quatadex.agent.inbox.stage2.InboxStage2Coordinator
import com.quatadex.agent.inbox.stage2.InboxStage2Runner
import com.quatadex.agent.inbox.stage2.InboxStage2Trigger
import com.quatadex.agent.inbox.stage2.ItemExtractor
import com.quatadex.agent.inbox.stage2.KbRepositoryStage2Storage
import com.quatadex.agent.inbox.stage2.RoomStage2Persistence
import com.quatadex.agent.inbox.stage2.Stage2Facade
import com.quatadex.agent.inbox.stage2.Stage2KbStorage
import com.quatadex.agent.inbox.stage2.Stage2Persistence
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

val inboxModule = module {
    // Pulls the iLink definitions into this module, so their types can satisfy the get() calls
    // below within the same container.
    includes(ilinkModule)
    single<LocalDocumentSource> { AndroidLocalDocumentSource(androidContext()) }
    // The last argument uses getOrNull(), so the controller is still built, with null there, when
    // that type has no definition. Every other argument must be registered or creation fails.
    single { LocalImportController(get(), get(), get(), get(), get(), getOrNull()) }

    single { ShareIngestionService(androidContext(), get(), get(), get(), get(), get()) }
    // Returns the ShareIngestionService singleton instead of constructing anew, so both keys
    // resolve to the same object.
    single<ShareFacade> { get<ShareIngestionService>() }
    single { BudgetGuard(get(), get()) }
    single<Stage2Persistence> { RoomStage2Persistence(get(), get()) }
    single<Stage2KbStorage> { KbRepositoryStage2Storage(get()) }
    // XlsxReader is passed directly rather than through the container; the other eleven arguments
    // are resolved by type.
    single { ItemExtractor(get(), get(), get(), get(), get(), get(), get(), get(), get(), XlsxReader, get(), get()) }
    // logger binds by parameter name; the preceding positional get() calls still follow
    // constructor parameter order.
    single { BatchArchiver(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), logger = get()) }
    // bind exposes this same runner as Stage2Facade, so requests for either type receive one
    // instance.
    single { InboxStage2Runner(get(), get(), get(), get(), get(), get()) } bind Stage2Facade::class
    // Same pattern as above: the coordinator is also the InboxStage2Trigger, and androidContext()
    // supplies the application Context.
    single { InboxStage2Coordinator(androidContext(), get(), get()) } bind InboxStage2Trigger::class
}
