package com.quatadex.agent.core

import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import org.junit.rules.ExternalResource
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.GlobalContext
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import stubs.AndroidKeyStoreStandIn

/**
 * Starts Koin with the app's coreModule (plus [extra]) on an empty keystore and FileProvider's
 * roots cleared; stops it after.
 */
class CoreKoinRule(vararg extra: Module) : ExternalResource() {
    private val extra = extra.toList()

    override fun before() {
        clearFileProviderRoots()
        AndroidKeyStoreStandIn.install()
        startKoin {
            androidContext(ApplicationProvider.getApplicationContext())
            modules(listOf(coreModule) + extra)
        }
    }

    override fun after() {
        stopKoin()
    }

    inline fun <reified T : Any> get(): T = GlobalContext.get().get()

    companion object {
        /** FileProvider keeps its roots in a static cache, which would outlive an earlier test's data directory. */
        fun clearFileProviderRoots() {
            (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
    }
}
