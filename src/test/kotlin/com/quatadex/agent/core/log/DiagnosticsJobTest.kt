/*
 * Produces a crash and a log line holding credentials and a phone number, then checks that the
 * diagnostics zip carries a summary, the crash log and the app log with those values masked.
 * CrashHandler, AppLogger and DiagnosticsPackager all come from one Koin context built from the
 * core, log and data modules.
 */
package com.quatadex.agent.core.log

import android.app.Application
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.core.CoreKoinRule
import com.quatadex.agent.core.storage.DataPaths
import java.util.zip.ZipFile
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DiagnosticsJobTest {
    @get:Rule
    val koin = CoreKoinRule(logModule, dataModule)

    @Test
    fun diagnosticsZipHoldsSanitizedLogsAndTheCrashLog() = runBlocking {
        val logsDir = koin.get<DataPaths>().logsDir
        // The previous default handler is restored in finally, so the CrashHandler does not
        // outlive this test.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        try {
            koin.get<CrashHandler>().install()
            // The exception goes uncaught on its own thread, and join() returns only after the
            // handler has run on it.
            thread { throw IllegalStateException("boom with api_key=sk-live123456") }.join()
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        // The line carries a bearer token and a phone number for the logger to mask.
        koin.get<AppLogger>().i("Test", "calling relay with Bearer abc.def and phone 138 1234 5678")
        // The logger writes on its own thread.
        repeat(50) { if (logsDir.list()!!.any { it.startsWith("app-") }) return@repeat; Thread.sleep(100) }

        val zip = koin.get<DiagnosticsPackager>().createDiagnosticsZip()

        ZipFile(zip).use { file ->
            val texts = file.entries().toList().associate { it.name to file.getInputStream(it).readBytes().decodeToString() }
            assertTrue(texts.keys.toString(), "summary.txt" in texts)
            val crash = texts.entries.single { it.key.startsWith("crashes/crash-") }.value
            // The crash log keeps the exception type and message but not the key.
            assertTrue(crash, "IllegalStateException: boom" in crash && "sk-live" !in crash)
            val appLog = texts.entries.single { it.key.startsWith("logs/app-") }.value
            // The token becomes *** and the phone number keeps its first 3 and last 4 digits.
            assertTrue(appLog, "Bearer ***" in appLog && "138****5678" in appLog)
            assertFalse(appLog, "abc.def" in appLog)
        }
    }
}
