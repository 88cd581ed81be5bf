package com.quatadex.agent.core.storage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.settings.SettingsRepository
import com.quatadex.agent.data.db.DreamDatabase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AutoBackupJobTest {
    private var now = 1_700_000_000_000L

    @get:Rule
    val koin = CoreKoinRule(logModule, dataModule, module { single<Clock> { Clock { now } } })

    @Test
    fun catchUpRunsWhenDueAndNotBeforeAndTheWorkerBacksUp() = runBlocking {
        val coordinator = koin.get<AutoBackupCoordinator>()
        assertEquals(AutoBackupCoordinator.AutoBackupOutcome.SkippedNoDatabase, coordinator.runAutoBackupIfDue())
        koin.get<DreamDatabase>().openHelper.writableDatabase

        val first = coordinator.runAutoBackupIfDue()
        assertTrue(first is AutoBackupCoordinator.AutoBackupOutcome.Completed)
        val settings = koin.get<SettingsRepository>().getCurrentSettings()
        assertEquals(now, settings.lastAutoBackupAtMillis)
        assertEquals(BackupScope.FULL.name, settings.lastAutoBackupScope)

        now += AutoBackupCoordinator.DEFAULT_INTERVAL_MILLIS - 1
        assertEquals(AutoBackupCoordinator.AutoBackupOutcome.SkippedNotDue, coordinator.runAutoBackupIfDue())
        now += 1
        assertTrue(coordinator.runAutoBackupIfDue() is AutoBackupCoordinator.AutoBackupOutcome.Completed)

        // The periodic worker forces a run through the same coordinator.
        val worker = TestListenableWorkerBuilder<WeeklyBackupWorker>(ApplicationProvider.getApplicationContext()).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        val autoZips = koin.get<DataPaths>().backupsDir.list()!!.filter { it.startsWith(BackupManager.DEFAULT_AUTO_BACKUP_PREFIX) }
        assertEquals(3, autoZips.size)
    }
}
