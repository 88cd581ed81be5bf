/*
 * Registers the UI layer's dependencies with Koin. Data sources, voice controllers and the sketch
 * services are singletons, built once on first lookup. Each view model definition builds a new
 * instance for each owner. Small anonymous objects adapt repositories, managers and installers to
 * the narrow interfaces the view models and settings screens expect. The chat and sketch view
 * models also take runtime parameters, which callers must pass in declaration order.
 */
package com.quatadex.agent.app.di

import kotlinx.coroutines.withContext

import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Each get() here must match a definition in the same Koin application, or it fails when the
 * instance is first created rather than when the module loads. Because resolution is lazy, the
 * order of definitions inside this block does not matter.
 */
val uiModule =
    module {
        viewModel { com.quatadex.agent.ui.main.MainScreenViewModel(get()) }

        // One shared chat data source backed by the Room DAOs, so every chat view model reads
        // through the same instance.
        single<com.quatadex.agent.ui.chat.ChatUiDataSource> {
            com.quatadex.agent.ui.chat.RoomChatUiDataSource(
                clientDao = get(),
                threadDao = get(),
                messageDao = get(),
                compactionDao = get(),
                factConflictDao = get(),
                clientFactDao = get(),
                attachmentDao = get(),
            )
        }
        // The helper singleton holds no packager; each share request builds a fresh diagnostics
        // zip and wraps it in a chooser intent.
        single<com.quatadex.agent.ui.settings.DiagnosticsShareHelper> {
            object : com.quatadex.agent.ui.settings.DiagnosticsShareHelper {
                override suspend fun createShareIntent(): android.content.Intent {
                    // Resolved on each call rather than when the helper is created
                    val packager: com.quatadex.agent.core.log.DiagnosticsPackager = get()
                    return packager.createDiagnosticsZip().let { zip ->
                        packager.createShareChooserIntent(zip)
                    }
                }
            }
        }
        // The mock-fallback flag is fixed to false here, the same way allowMockUiState and
        // isDebugToolsAvailable are fixed to false further down.
        single<com.quatadex.agent.ui.chat.voice.AudioRecorderController> {
            com.quatadex.agent.ui.chat.voice.AndroidAudioRecorderController(
                appContext = androidContext(),
                settingsRepository = get(),
                dispatchers = get(),
                clock = get(),
                allowMockFallbackOnUnavailable = false,
            )
        }
        // The playback controller is a singleton, so the chat and sketch screens share one
        // instance through their get() lookups.
        single<com.quatadex.agent.ui.chat.voice.TtsPlaybackController> {
            com.quatadex.agent.ui.chat.voice.AndroidTtsPlaybackController(
                llmClient = get(),
                dispatchers = get(),
                logger = get(),
            )
        }
        // The optional thread id must be passed as a parameter when the view model is requested,
        // for example a thread id for an existing thread, or null.
        viewModel { (threadId: Long?) ->
            val messageSearchRepository: com.quatadex.agent.data.search.MessageSearchRepository = get()
            // memoryExtractor, quoteFacade and quoteExportService use getOrNull, so the view model
            // is built with null for any of them that has no definition. Every other argument is
            // required.
            com.quatadex.agent.ui.chat.ChatViewModel(
                chatService = get(),
                chatUiDataSource = get(),
                settingsRepository = get(),
                dispatchers = get(),
                clock = get(),
                allowMockUiState = false,
                threadId = threadId,
                historySearchRepository =
                    object : com.quatadex.agent.ui.chat.ChatHistorySearchSource {
                        // Forwards the thread id, query and limit unchanged to the repository's
                        // per-thread search.
                        override suspend fun search(
                            searchThreadId: Long,
                            query: String,
                            limit: Int,
                        ): List<com.quatadex.agent.data.search.MessageSearchHit> =
                            messageSearchRepository.searchInThread(searchThreadId, query, limit)
                    },
                factRepository = get(),
                memoryExtractor = getOrNull(),
                quoteFacade = getOrNull(),
                quoteExportService = getOrNull(),
                kbRepository = get(),
                llmClient = get(),
                audioRecorderController = get(),
                ttsPlaybackController = get(),
                activationManager = get(),
            )
        }
        // The installer is resolved once, when the launcher singleton is first created. The
        // diagnostics helper, by contrast, resolves its packager on each call.
        single<com.quatadex.agent.ui.settings.UpdateInstallLauncher> {
            val installer: com.quatadex.agent.update.ApkInstaller = get()
            object : com.quatadex.agent.ui.settings.UpdateInstallLauncher {
                override fun prepareInstall(
                    apkFile: java.io.File,
                    manifest: com.quatadex.agent.update.UpdateManifest,
                ): com.quatadex.agent.update.InstallLaunchResult =
                    installer.prepareInstall(apkFile, manifest)

                override fun openUnknownSourcesSettings(): android.content.Intent =
                    installer.buildUnknownSourcesSettingsIntent()
            }
        }
        // The backup manager is captured by the backup runner below. One is resolved for each
        // settings view model that is built.
        viewModel {
            val backupManager: com.quatadex.agent.core.storage.BackupManager = get()
            com.quatadex.agent.ui.settings.SettingsViewModel(
                settingsRepository = get(),
                adminAuthManager = get(),
                diagnosticsShareHelper = get(),
                dispatchers = get(),
                clock = get(),
                iLinkStateRepository = get(),
                iLinkServiceController = get(),
                relaySelfCheckSource = get(),
                updateChecker = get(),
                apkDownloader = get(),
                updateInstallLauncher = get(),
                localBackupRunner =
                    object : com.quatadex.agent.ui.settings.LocalBackupRunner {
                        // Runs the backup into public Downloads and returns a path string for
                        // display.
                        override suspend fun runBackupToDownloads(): String {
                            val result = backupManager.backupToPublicDownloads()
                            // The manifest records files that could not be copied. When there are
                            // none, the path is returned as is. When there are some, for example
                            // 3, the path is followed by a suffix that states the count 3 and
                            // points to the backup manifest.
                            val unavailableCount = result.manifest.unavailableFiles.size
                            return if (unavailableCount == 0) {
                                result.publicDisplayPath
                            } else {
                                val degradedSuffix = "\uFF08\u6709 $unavailableCount 项原件缺失，明细在备份清单中\uFF09"
                                "${result.publicDisplayPath}$degradedSuffix"
                            }
                        }
                    },
                activationManager = get(),
            )
        }
        single<com.quatadex.agent.ui.admin.AdminInboxOpsDataSource> {
            com.quatadex.agent.ui.admin.RoomAdminInboxOpsDataSource(
                inboxDao = get(),
                budgetGuard = get(),
                stage2Coordinator = get(),
            )
        }
        // The search repository and backup manager are both resolved when the view model is built
        // and are shared by the two adapters below.
        viewModel {
            val messageSearchRepository: com.quatadex.agent.data.search.MessageSearchRepository = get()
            val backupManager: com.quatadex.agent.core.storage.BackupManager = get()
            com.quatadex.agent.ui.admin.AdminViewModel(
                settingsRepository = get(),
                configManager = get(),
                dispatchers = get(),
                isDebugToolsAvailable = false,
                ftsRebuildTrigger =
                    object : com.quatadex.agent.ui.admin.FtsRebuildTrigger {
                        // Rebuilds the full-text indexes across all threads and returns the
                        // repository's stats unchanged.
                        override suspend fun rebuildAll(): com.quatadex.agent.data.search.FtsRebuildStats =
                            messageSearchRepository.rebuildAllIndexes()
                    },
                iLinkRawLogBuffer = get(),
                inboxOpsDataSource = get(),
                relaySelfCheckSource = get(),
                backupRestoreRunner =
                    object : com.quatadex.agent.ui.admin.AdminBackupRestoreRunner {
                        // The stream is opened lazily, through the supplied function, only when a
                        // restore actually runs.
                        override suspend fun restoreFromStream(
                            openStream: () -> java.io.InputStream?,
                        ): com.quatadex.agent.core.storage.BackupRestoreResult {
                            // use closes the input whether the restore returns or throws. A null
                            // stream skips the restore and raises an IllegalStateException with a
                            // fixed message. The restore is asked to restart the app afterwards.
                            return openStream()?.use { input ->
                                backupManager.restoreFromZipStream(input, restartAfterRestore = true)
                            } ?: throw IllegalStateException("无法读取所选备份压缩包")
                        }
                    },
                circuitBreaker = get(),
                hostSelector = get(),
                compatAdapter = get(),
            )
        }

        // Combines the memory DAOs, repositories, writer and snapshot provider behind one
        // singleton that the memory admin view model reads through.
        single<com.quatadex.agent.ui.admin.MemoryAdminUiDataSource> {
            com.quatadex.agent.ui.admin.RoomMemoryAdminDataSource(
                clientDao = get(),
                memoryDao = get(),
                memoryRepository = get(),
                factRepository = get(),
                memoryWriter = get(),
                snapshotProvider = get(),
            )
        }

        viewModel {
            com.quatadex.agent.ui.admin.MemoryAdminViewModel(
                dataSource = get(),
                dispatchers = get(),
            )
        }

        viewModel {
            com.quatadex.agent.ui.inbox.LocalImportViewModel(
                clientDao = get(),
                importController = get(),
            )
        }

        // Dispatchers, clock and saver are resolved once, when this singleton is created, and
        // captured by the object below.
        single<com.quatadex.agent.ui.inbox.QrGallerySaveAction> {
            val dispatchers = get<com.quatadex.agent.core.common.DispatchersProvider>()
            val clock = get<com.quatadex.agent.core.common.Clock>()
            val saver = get<com.quatadex.agent.inbox.ilink.QrGallerySaver>()
            object : com.quatadex.agent.ui.inbox.QrGallerySaveAction {
                // The whole render-and-save runs on the IO dispatcher, so callers may invoke it
                // from the main thread.
                override suspend fun saveQrContent(qrContent: String): Result<String> =
                    withContext(dispatchers.io) {
                        // The bitmap is rendered from the QR text before the try block. A render
                        // failure therefore propagates without a bitmap to recycle.
                        val bitmap = com.quatadex.agent.inbox.ilink.QrCodeBitmapRenderer.renderBitmap(qrContent)
                        try {
                            // map changes only a successful Result, replacing its value with a
                            // fixed album path. A failed Result passes through with its original
                            // error.
                            saver
                                .saveToPictures(
                                    bitmap = bitmap,
                                    timestampMillis = clock.nowMillis(),
                                ).map {
                                    // Reports the gallery album path rather than the saved Uri
                                    "Pictures/DreamFlutterMobile"
                                }
                        } finally {
                            // Runs after saveToPictures returns, whether it succeeded, failed or
                            // threw. It assumes the saver no longer uses the bitmap by then.
                            bitmap.recycle()
                        }
                    }
            }
        }

        viewModel {
            com.quatadex.agent.ui.inbox.WeChatBindViewModel(
                iLinkApi = get(),
                stateRepository = get(),
                serviceController = get(),
                settingsRepository = get(),
                rawLogBuffer = get(),
                qrGallerySaveAction = get(),
                notificationHelper = get(),
                dispatchers = get(),
                clock = get(),
            )
        }

        // The inbox data source reads from the inbox and client DAOs and holds the chat service.
        single<com.quatadex.agent.ui.inbox.InboxUiDataSource> {
            com.quatadex.agent.ui.inbox.RoomInboxUiDataSource(
                inboxDao = get(),
                clientDao = get(),
                chatService = get(),
            )
        }

        viewModel {
            com.quatadex.agent.ui.inbox.InboxViewModel(
                dataSource = get(),
                settingsRepository = get(),
                iLinkStateRepository = get(),
                stage2Coordinator = get(),
                dispatchers = get(),
            )
        }

        // The history file is sketch_history.json under the exports directory. ensureDirectories()
        // runs when the store is first created, so that directory exists before the store uses the
        // file.
        single {
            com.quatadex.agent.sketch.SketchHistoryStore(
                historyFile =
                    java.io.File(
                        get<com.quatadex.agent.core.storage.DataPaths>().ensureDirectories().exportsDir,
                        "sketch_history.json",
                    ),
            )
        }

        // The service receives the application-wide coroutine scope through a qualifier, not a
        // scope tied to any screen, so work it launches there is not cancelled when a view model
        // is cleared.
        single {
            com.quatadex.agent.sketch.SketchStudioService(
                appScope = get<kotlinx.coroutines.CoroutineScope>(appScopeQualifier),
                llmClient = get(),
                dataPaths = get(),
                settingsRepository = get(),
                historyStore = get(),
                dispatchers = get(),
                clock = get(),
            )
        }

        single<com.quatadex.agent.ui.sketch.SketchStudioClientSource> {
            com.quatadex.agent.ui.sketch.RoomSketchStudioClientSource(
                clientDao = get(),
            )
        }

        // Takes two nullable parameters by position: the client to preselect and the thread to
        // return to. Both must be supplied in that order, with null where there is none.
        viewModel { (initialClientId: Long?, returnThreadId: Long?) ->
            com.quatadex.agent.ui.sketch.SketchStudioViewModel(
                service = get(),
                chatService = get(),
                llmClient = get(),
                audioRecorderController = get(),
                dataPaths = get(),
                clientSource = get(),
                initialClientId = initialClientId,
                returnThreadId = returnThreadId,
                dispatchers = get(),
            )
        }
    }
