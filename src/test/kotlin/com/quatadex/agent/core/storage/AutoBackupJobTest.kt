/*
 * Drives AutoBackupCoordinator with a Clock the test controls. It skips while no database exists.
 * Once the database is opened it completes and records the time and the FULL scope in settings. It
 * skips one millisecond before the interval has passed and runs exactly at it. The test then
 * schedules WeeklyBackupWorker under WorkManager's test driver and waits for automatic backup zips
 * to appear in backupsDir.
 */
package com.quatadex.agent.core.storage

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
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
    /**
     * Current time returned by the Clock bound in the Koin module below; the test moves it forward
     * by hand.
     */
    private var now = 1_700_000_000_000L

    @get:Rule
    val koin = CoreKoinRule(logModule, dataModule, module { single<Clock> { Clock { now } } })

    @Test
    fun catchUpRunsWhenDueAndNotBeforeAndTheScheduledWorkBacksUp() = runBlocking {
        val coordinator = koin.get<AutoBackupCoordinator>()
        assertEquals(AutoBackupCoordinator.AutoBackupOutcome.SkippedNoDatabase, coordinator.runAutoBackupIfDue())
        // Opening the writable database is what turns the next check from SkippedNoDatabase into a
        // completed run.
        koin.get<DreamDatabase>().openHelper.writableDatabase

        val first = coordinator.runAutoBackupIfDue()
        assertTrue(first is AutoBackupCoordinator.AutoBackupOutcome.Completed)
        val settings = koin.get<SettingsRepository>().getCurrentSettings()
        assertEquals(now, settings.lastAutoBackupAtMillis)
        assertEquals(BackupScope.FULL.name, settings.lastAutoBackupScope)

        // The due time is inclusive. At the last run plus DEFAULT_INTERVAL_MILLIS minus one the
        // outcome is SkippedNotDue, and one more millisecond makes it run.
        now += AutoBackupCoordinator.DEFAULT_INTERVAL_MILLIS - 1
        assertEquals(AutoBackupCoordinator.AutoBackupOutcome.SkippedNotDue, coordinator.runAutoBackupIfDue())
        now += 1
        assertTrue(coordinator.runAutoBackupIfDue() is AutoBackupCoordinator.AutoBackupOutcome.Completed)

        // The periodic work that the app schedules at start forces a run through the same coordinator.
        val context = ApplicationProvider.getApplicationContext<Application>()
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        WeeklyBackupWorker.schedule(context)
        val work = WorkManager.getInstance(context).getWorkInfosForUniqueWork(WeeklyBackupWorker.UNIQUE_WORK_NAME).get().single()
        WorkManagerTestInitHelper.getTestDriver(context)!!.setPeriodDelayMet(work.id)
        val backupsDir = koin.get<DataPaths>().backupsDir
        fun autoZips() = backupsDir.list()!!.filter { it.startsWith(BackupManager.DEFAULT_AUTO_BACKUP_PREFIX) }
        // Polls up to 100 times at 100 ms, about ten seconds, because the worker's backup may
        // finish after setPeriodDelayMet returns. Two zips already exist from the direct runs
        // above.
        repeat(100) { if (autoZips().size < 3) Thread.sleep(100) }
        // WorkManager may also run a periodic work once when it is enqueued; each run backs up.
        assertTrue(autoZips().size >= 3)
    }
}
