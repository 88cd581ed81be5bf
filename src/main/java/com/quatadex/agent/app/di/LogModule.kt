/*
 * Registers the logging and diagnostics singletons in a Koin module, each built lazily the first
 * time it is requested. Logger is the shared core: AppLogger resolves to that same instance,
 * CrashHandler takes it as its fallback, and DiagnosticsPackager uses it together with the DAOs
 * and the relay self-check provider. All the components read the same logsDir from DataPaths.
 */
package com.quatadex.agent.app.di

import com.quatadex.agent.core.common.Clock
import com.quatadex.agent.core.common.DispatchersProvider
import com.quatadex.agent.core.log.AndroidLogcatSink
import com.quatadex.agent.core.log.AppLogger
import com.quatadex.agent.core.log.CrashHandler
import com.quatadex.agent.core.log.DefaultRelaySelfCheckProvider
import com.quatadex.agent.core.log.DiagnosticsPackager
import com.quatadex.agent.core.log.Logger
import com.quatadex.agent.core.log.RelaySelfCheckProvider
import com.quatadex.agent.core.storage.DataPaths
import com.quatadex.agent.data.db.dao.DbMetaDao
import com.quatadex.agent.data.db.dao.ILinkStateDao
import com.quatadex.agent.data.db.dao.InboxDao
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module

val logModule = module {
    single {
        val paths = get<DataPaths>()
        // Core and maximum pool size are both 1, so file writes run in submission order on one
        // thread. The 30-second keep-alive has no effect unless core-thread timeout is turned on.
        Logger(
            logsDir = paths.logsDir,
            clock = get<Clock>(),
            logcatSink = AndroidLogcatSink(),
            // Single daemon writer thread with a bounded queue; the oldest pending entry is dropped when full.
            fileExecutor = ThreadPoolExecutor(
                1,
                1,
                30L,
                TimeUnit.SECONDS,
                ArrayBlockingQueue<Runnable>(128),
                ThreadFactory { runnable ->
                    Thread(runnable, "agent-log").apply { isDaemon = true }
                },
                ThreadPoolExecutor.DiscardOldestPolicy(),
            ),
        )
    }

    // Binding the interface to get<Logger>() means AppLogger callers share the Logger instance and
    // its single writer thread instead of getting a second one.
    single<AppLogger> { get<Logger>() }

    single {
        val paths = get<DataPaths>()
        // Crash output goes to the same logsDir that Logger writes to.
        CrashHandler(
            logsDir = paths.logsDir,
            clock = get<Clock>(),
            fallbackLogger = get<Logger>(),
        )
    }

    single<RelaySelfCheckProvider> {
        DefaultRelaySelfCheckProvider(
            logsDir = get<DataPaths>().logsDir,
        )
    }

    single {
        val paths = get<DataPaths>()
        // paths.ensureDirectories() runs when the packager is first resolved. The packager
        // receives its return value, not paths itself.
        DiagnosticsPackager(
            context = androidContext(),
            dataPaths = paths.ensureDirectories(),
            clock = get<Clock>(),
            dispatchers = get<DispatchersProvider>(),
            inboxDao = get<InboxDao>(),
            iLinkStateDao = get<ILinkStateDao>(),
            dbMetaDao = get<DbMetaDao>(),
            relaySelfCheckProvider = get<RelaySelfCheckProvider>(),
            logger = get<Logger>(),
        )
    }
}
