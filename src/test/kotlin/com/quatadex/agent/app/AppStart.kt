package com.quatadex.agent.app

import android.content.Intent
import androidx.startup.AppInitializer
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import com.quatadex.agent.inbox.stage2.InboxWorker
import org.junit.rules.ExternalResource
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import stubs.AndroidKeyStoreStandIn

/**
 * The start as Android makes it, for classes run by [StartRunner] and marked
 * `@LazyApplication(LazyLoad.ON)`: on the keystore stand-in, the manifest's startup initializers run
 * as in a new process, then DreamApp from the manifest. After: waits for DreamApp's startup work (its last step enqueues stage 2), stops Koin
 * and puts back the uncaught-exception handler that DreamApp's CrashHandler replaced.
 */
class AppStart : ExternalResource() {
    lateinit var app: DreamApp
    private var handler: Thread.UncaughtExceptionHandler? = null

    override fun before() {
        AndroidKeyStoreStandIn.install()
        handler = Thread.getDefaultUncaughtExceptionHandler()
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        app = ApplicationProvider.getApplicationContext()
    }

    fun launch(intent: Intent = Intent(app, MainActivity::class.java)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun awaitStartupWork(timeoutMs: Long = 20_000) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end &&
            WorkManager.getInstance(app).getWorkInfosForUniqueWork(InboxWorker.UNIQUE_WORK_NAME).get().isEmpty()
        ) Thread.sleep(50)
        ShadowLooper.idleMainLooper()
    }

    override fun after() {
        awaitStartupWork()
        stopKoin()
        Thread.setDefaultUncaughtExceptionHandler(handler)
    }
}
