/*
 * Boots the Android process. Before anything else it finishes any pending restore generation,
 * checking the candidate database file, then starts Koin once, installs the crash handler and
 * moves all remaining startup onto a background coroutine in the app scope. That coroutine first
 * creates the data directories and cleans up retired restore generations. It then shows at most
 * one restore notice as a Toast, and starts notification channels, link lifecycle, pending
 * downloads, tokenizer checks, media migration, backup scheduling, auto-backup catch-up, the KB
 * workspace and Stage2 work, in that order.
 */
package com.quatadex.agent.app

import android.app.Application
import android.content.Context
import android.widget.Toast
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.quatadex.agent.app.di.allAppModules
import com.quatadex.agent.app.di.appScopeQualifier
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.log.CrashHandler
import com.quatadex.agent.core.log.Logger
import com.quatadex.agent.core.storage.AutoBackupCoordinator
import com.quatadex.agent.core.storage.BackupSqlite
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.core.storage.MediaPersistenceMigrator
import com.quatadex.agent.core.storage.RestoreGeneration
import com.quatadex.agent.core.storage.WeeklyBackupWorker
import com.quatadex.agent.data.search.MessageSearchRepository
import com.quatadex.agent.inbox.ilink.ILinkLifecycleCoordinator
import com.quatadex.agent.inbox.ilink.ILinkNotificationHelper
import com.quatadex.agent.inbox.ilink.MediaDownloadCoordinator
import com.quatadex.agent.inbox.stage2.InboxStage2Coordinator
import com.quatadex.agent.kb.KbRepository
import com.quatadex.agent.kb.Workspace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.koin.android.ext.android.get
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin

class DreamApp : Application() {

    /**
     * This runs before onCreate and before Koin exists, so recovery builds DataPaths directly from
     * the base context. The callback lets RestoreGeneration validate a candidate file with
     * BackupSqlite.verifyRoom before using it.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        val paths = DataPaths(base)
        if (RestoreGeneration.isPending(paths)) {
            RestoreGeneration.recoverAtStartup(paths) { file -> BackupSqlite.verifyRoom(base, file) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Starts Koin only if no global context exists in this process, since startKoin throws
        // when one is already running.
        if (GlobalContext.getOrNull() == null) {
            startKoin {
                androidContext(this@DreamApp)
                modules(allAppModules)
            }
        }
        // The crash handler is installed right after dependency injection is ready, so failures
        // from all later startup steps reach it.
        val crashHandler: CrashHandler = get()
        crashHandler.install()

        val logger: Logger = get()
        logger.i("DreamApp", "Application started")

        // Startup work below runs off the main thread.
        val scope = get<CoroutineScope>(appScopeQualifier)
        val dispatchers = get<DispatchersProvider>()
        scope.launch(dispatchers.io) {
            val paths = get<DataPaths>().ensureDirectories()
            // Clean up retired generations before reading the restore notices for the Toast.
            RestoreGeneration.cleanupRetired(paths)
            // A rollback notice takes priority. The incomplete-restore notice is consumed only
            // when there is no rollback notice, so at most one Toast appears per launch.
            val notice = if (RestoreGeneration.consumeRollbackNotice(paths)) {
                "上次恢复未完成，已回到原有数据。"
            } else {
                RestoreGeneration.consumeIncompleteNotice(paths)
            }
            if (notice != null) {
                // A Toast must be shown from the main thread. A child launch posts it there
                // without holding up the IO work that follows.
                launch(dispatchers.main) {
                    Toast.makeText(this@DreamApp, notice, Toast.LENGTH_LONG).show()
                }
            }
            get<ILinkNotificationHelper>().ensureChannels()
            get<ILinkLifecycleCoordinator>().register()
            get<MediaDownloadCoordinator>().resumePendingDownloads()
            get<MessageSearchRepository>().ensureTokenizerVersionInBackground()
            // Migrate legacy cache media; a failure is only logged.
            runCatching { get<MediaPersistenceMigrator>().migrateIfNeeded() }
                .onFailure { logger.w("DreamApp", "Legacy cache media migration failed", it) }
            WeeklyBackupWorker.schedule(this@DreamApp)
            // AutoBackup catch-up: check at launch and whenever the process returns to the foreground.
            val coordinator = get<AutoBackupCoordinator>()
            coordinator.triggerCatchUpIfDueAsync()
            launch(dispatchers.main) {
                // The observer is added on the main thread, and its onStart runs each time the
                // process returns to the foreground.
                ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
                    override fun onStart(owner: LifecycleOwner) {
                        coordinator.triggerCatchUpIfDueAsync()
                    }
                })
            }
            // Initialize the KB workspace and reconcile its index.
            runCatching {
                // The workspace is initialized before the index is reconciled. A failure in either
                // step is only logged, and the Stage2 enqueue below still runs.
                get<Workspace>().ensureInitialized()
                get<KbRepository>().reconcileIndex()
            }.onFailure { logger.e("DreamApp", "KB startup sha256 reconciliation failed", it) }
            // Enqueue pending Stage2 work unless it is paused.
            runCatching {
                // This local shadows the AutoBackup coordinator above. While Stage2 is paused,
                // nothing is enqueued at startup.
                val coordinator = get<InboxStage2Coordinator>()
                if (!coordinator.isPaused()) coordinator.enqueueIfNeeded()
            }.onFailure { logger.e("DreamApp", "Stage2 startup enqueue failed", it) }
        }
    }
}
