/*
 * Registers the data layer as lazily created Koin singletons: a Room database, its DAOs, message
 * search, backup services and a media migrator. Paths and the clock feed DbBootstrap, the
 * database's open helper factory wraps that bootstrap, and every DAO is taken from the one
 * DreamDatabase instance. Search and auto-backup run on the CoroutineScope resolved with
 * appScopeQualifier. Objects are built in the order their get calls resolve, so asking for
 * BackupManager first also builds the database, backup adapter, exporter and restarter.
 */
package com.quatadex.agent.app.di

import androidx.room.Room
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.core.storage.AndroidAppRestarter
import com.quatadex.agent.core.storage.AppRestarter
import com.quatadex.agent.core.storage.AutoBackupCoordinator
import com.quatadex.agent.core.storage.BackupManager
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.core.storage.DbBackupAdapter
import com.quatadex.agent.core.storage.MediaPersistenceMigrator
import com.quatadex.agent.core.storage.MediaStoreDownloadsExporter
import com.quatadex.agent.core.storage.PublicDownloadExporter
import com.quatadex.agent.core.storage.RoomDbBackupAdapter
import com.quatadex.agent.data.DataRepository
import com.quatadex.agent.data.DefaultDataRepository
import com.quatadex.agent.data.db.DbBootstrap
import com.quatadex.agent.data.db.DreamDatabase
import com.quatadex.agent.data.db.DreamDatabaseMigrations
import com.quatadex.agent.data.db.LegacyRelayErrorCleanup
import com.quatadex.agent.data.db.PreparedOpenHelperFactory
import com.quatadex.agent.data.db.dao.AttachmentDao
import com.quatadex.agent.data.db.dao.ClientDao
import com.quatadex.agent.data.db.dao.ClientFactDao
import com.quatadex.agent.data.db.dao.CompactionDao
import com.quatadex.agent.data.db.dao.DbMetaDao
import com.quatadex.agent.data.db.dao.FactConflictDao
import com.quatadex.agent.data.db.dao.ILinkStateDao
import com.quatadex.agent.data.db.dao.InboxDao
import com.quatadex.agent.data.db.dao.KbDao
import com.quatadex.agent.data.db.dao.MemoryDao
import com.quatadex.agent.data.db.dao.MessageDao
import com.quatadex.agent.data.db.dao.MessageFtsDao
import com.quatadex.agent.data.db.dao.QuoteDao
import com.quatadex.agent.data.db.dao.ThreadDao
import com.quatadex.agent.data.db.dao.UsageDailyDao
import com.quatadex.agent.data.search.MessageSearchRepository
import com.quatadex.agent.sketch.SketchHistoryStore
import kotlinx.coroutines.CoroutineScope
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

internal val dataModule = module {
    single<DbBootstrap> {
        // Both this definition and the database definition call ensureDirectories, because either
        // can be resolved first and each needs the returned paths.
        val paths = get<DataPaths>().ensureDirectories()
        DbBootstrap(paths, get<Clock>())
    }
    single<DreamDatabase> {
        val paths = get<DataPaths>().ensureDirectories()
        val bootstrap = get<DbBootstrap>()
        // The database file sits at the absolute path from DataPaths. Opens go through
        // PreparedOpenHelperFactory with the shared bootstrap, the full migration list is
        // registered, and LegacyRelayErrorCleanup is added as a Room callback.
        Room.databaseBuilder(androidContext(), DreamDatabase::class.java, paths.dbFile.absolutePath)
            .openHelperFactory(PreparedOpenHelperFactory(bootstrap))
            .addMigrations(*DreamDatabaseMigrations.ALL)
            .addCallback(LegacyRelayErrorCleanup)
            .build()
    }
    // Each DAO comes from the same DreamDatabase singleton, so requesting any DAO first builds the
    // database definition above.
    single<DbMetaDao> { get<DreamDatabase>().dbMetaDao() }
    single<ClientDao> { get<DreamDatabase>().clientDao() }
    single<ThreadDao> { get<DreamDatabase>().threadDao() }
    single<MessageDao> { get<DreamDatabase>().messageDao() }
    single<AttachmentDao> { get<DreamDatabase>().attachmentDao() }
    single<CompactionDao> { get<DreamDatabase>().compactionDao() }
    single<ClientFactDao> { get<DreamDatabase>().clientFactDao() }
    single<FactConflictDao> { get<DreamDatabase>().factConflictDao() }
    single<MemoryDao> { get<DreamDatabase>().memoryDao() }
    single<InboxDao> { get<DreamDatabase>().inboxDao() }
    single<ILinkStateDao> { get<DreamDatabase>().iLinkStateDao() }
    single<UsageDailyDao> { get<DreamDatabase>().usageDailyDao() }
    single<QuoteDao> { get<DreamDatabase>().quoteDao() }
    single<KbDao> { get<DreamDatabase>().kbDao() }
    single<MessageFtsDao> { get<DreamDatabase>().messageFtsDao() }

    single<DataRepository> {
        DefaultDataRepository()
    }

    single<MessageSearchRepository> {
        // Each get() here resolves by the parameter's type. CoroutineScope is the only one that
        // needs a qualifier, so the repository receives the app-wide scope.
        MessageSearchRepository(
            database = get(),
            threadDao = get(),
            messageDao = get(),
            messageFtsDao = get(),
            kbDao = get(),
            dbMetaDao = get(),
            appScope = get<CoroutineScope>(appScopeQualifier),
            dispatchers = get(),
        )
    }

    // The backup adapter is given the same DreamDatabase instance that the DAOs use.
    single<DbBackupAdapter> { RoomDbBackupAdapter(get<DreamDatabase>(), androidContext()) }
    single<PublicDownloadExporter> { MediaStoreDownloadsExporter(androidContext()) }
    single<AppRestarter> { AndroidAppRestarter(androidContext()) }
    single<BackupManager> {
        // getOrNull yields null rather than failing when no AppLogger is registered, so this
        // service and the two below can be built without a logger.
        BackupManager(
            dataPaths = get<DataPaths>(),
            dbAdapter = get<DbBackupAdapter>(),
            publicDownloadExporter = get<PublicDownloadExporter>(),
            appRestarter = get<AppRestarter>(),
            dispatchers = get<DispatchersProvider>(),
            clock = get<Clock>(),
            appLogger = getOrNull<AppLogger>(),
        )
    }
    single<AutoBackupCoordinator> {
        // Resolving the coordinator builds BackupManager and its dependencies, and ties its work
        // to the app-wide scope rather than to a caller's.
        AutoBackupCoordinator(
            dataPaths = get<DataPaths>(),
            backupManager = get<BackupManager>(),
            settingsRepository = get<SettingsRepository>(),
            appScope = get<CoroutineScope>(appScopeQualifier),
            dispatchers = get<DispatchersProvider>(),
            clock = get<Clock>(),
            logger = getOrNull<AppLogger>(),
        )
    }
    single<MediaPersistenceMigrator> {
        // The migrator takes the platform cache directory straight from the Android context,
        // together with the attachment and metadata DAOs.
        MediaPersistenceMigrator(
            dataPaths = get<DataPaths>(),
            cacheDir = androidContext().cacheDir,
            attachmentDao = get<AttachmentDao>(),
            dbMetaDao = get<DbMetaDao>(),
            sketchHistoryStore = get<SketchHistoryStore>(),
            logger = getOrNull<AppLogger>(),
        )
    }
}
