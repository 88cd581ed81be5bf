package com.quatadex.agent.inbox.ilink

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.get
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The receiver and the lifecycle coordinator with the app's in-memory service controller (the
 * Android one, which sends the intents to ILinkReceiverService, waits for MainActivity to compile).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ILinkRestartTest : ILinkKoinTest() {
    private val controller = InMemoryILinkServiceController()

    @Before
    fun registerController() = loadKoinModules(module { single { repository() }; single<ILinkServiceController> { controller } })

    private fun bind() = runBlocking {
        val qr = api().fetchBotQrCode(baseUrl = server.baseUrl)
        server.confirm(qr.qrcode)
        get<ILinkStateRepository>().saveBoundSession(api().pollQrCodeStatus(qr.qrcode, baseUrl = server.baseUrl).botToken!!, server.baseUrl)
    }

    /** Start calls once the main looper and the background work have settled. */
    private fun startCallsAfter(action: () -> Unit): Int {
        action()
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        return controller.startCalls
    }

    @Test
    fun bootAndPackageReplacedRestartTheServiceOnlyWhenBound() {
        assertEquals(0, startCallsAfter { app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)) })
        bind()
        assertEquals(1, startCallsAfter { app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName)) })
    }

    @Test
    fun networkReturnAndForegroundResumeAStoppedPollUnlessStoppedByHand() {
        bind()
        val coordinator = ILinkLifecycleCoordinator(app, get(), controller, get(), get())
        coordinator.register()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val before = controller.startCalls
        assertEquals(before + 1, startCallsAfter { shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) } })
        controller.stopService(manual = false)
        assertEquals(before + 2, startCallsAfter { coordinator.onStart(ProcessLifecycleOwner.get()) })
        controller.stop()
        assertEquals(before + 2, startCallsAfter { coordinator.onStart(ProcessLifecycleOwner.get()) })
    }
}
