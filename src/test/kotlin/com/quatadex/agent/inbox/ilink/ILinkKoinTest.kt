package com.quatadex.agent.inbox.ilink

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.logModule
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Before
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import stubs.AndroidKeyStoreStandIn
import stubs.ILinkStandIn

/**
 * The app's core, log and data modules with the iLink stand-in. The iLink classes are built as
 * ilinkModule builds them (that module waits for MainActivity to compile).
 */
abstract class ILinkKoinTest : KoinComponent {
    protected val app: Application = ApplicationProvider.getApplicationContext()
    protected lateinit var server: ILinkStandIn

    @Before
    fun startApp() {
        server = ILinkStandIn()
        AndroidKeyStoreStandIn.install()
        startKoin {
            androidContext(app)
            modules(coreModule, logModule, dataModule)
        }
    }

    @After
    fun stopApp() {
        stopKoin()
        server.close()
    }

    protected fun api(rawLog: ILinkRawLogBuffer? = null) =
        OkHttpILinkApi(OkHttpClient(), get(), onProtocolTrace = rawLog?.let { it::record })

    protected fun repository() = ILinkStateRepository(get(), get())
}
