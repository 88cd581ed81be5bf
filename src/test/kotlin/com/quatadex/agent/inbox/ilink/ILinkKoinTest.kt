package com.quatadex.agent.inbox.ilink

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.app.di.coreModule
import com.quatadex.agent.app.di.dataModule
import com.quatadex.agent.app.di.ilinkModule
import com.quatadex.agent.app.di.logModule
import com.quatadex.agent.inbox.stage2.InboxStage2Trigger
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.koin.android.ext.koin.androidContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.dsl.module
import org.robolectric.Shadows.shadowOf
import stubs.AndroidKeyStoreStandIn
import stubs.ILinkStandIn

/**
 * Koin as the app builds it for the iLink jobs, with the iLink stand-in. Stage 2 is another issue's
 * part: its trigger is the app's own no-op here.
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
            modules(coreModule, logModule, dataModule, ilinkModule, module { single<InboxStage2Trigger> { InboxStage2Trigger.NoOp } })
        }
    }

    @After
    fun stopApp() {
        stopKoin()
        server.close()
    }

    /** Binds through a QR that the stand-in confirms, as the bind screen does; returns the bot token. */
    protected fun bind(): String = runBlocking {
        val api = get<ILinkApi>()
        val qr = api.fetchBotQrCode(baseUrl = server.baseUrl)
        server.confirm(qr.qrcode)
        val confirmed = api.pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl)
        get<ILinkStateRepository>().saveBoundSession(confirmed.botToken!!, confirmed.baseUrl)
        confirmed.botToken!!
    }

    /** Runs the main looper until [done] holds (10 s at most). */
    protected fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }
}
