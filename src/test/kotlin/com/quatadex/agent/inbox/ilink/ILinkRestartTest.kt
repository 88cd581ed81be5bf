package com.quatadex.agent.inbox.ilink

import android.content.Intent
import android.net.ConnectivityManager
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ILinkRestartTest : ILinkKoinTest() {
    /** The action of the next service start, waiting up to 3 s for it (null if none comes). */
    private fun nextStartedAction(): String? {
        repeat(60) {
            shadowOf(android.os.Looper.getMainLooper()).idle()
            shadowOf(app).nextStartedService?.let { return it.action }
            Thread.sleep(50)
        }
        return null
    }

    @Test
    fun bootAndPackageReplacedRestartTheServiceOnlyWhenBound() {
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        assertNull(nextStartedAction())
        bind()
        app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName))
        assertEquals(ILinkReceiverService.ACTION_START, nextStartedAction())
    }

    @Test
    fun networkReturnAndForegroundResumeAStoppedPoll() {
        bind()
        val coordinator = get<ILinkLifecycleCoordinator>()
        coordinator.register()
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        assertEquals(ILinkReceiverService.ACTION_START, nextStartedAction())
        coordinator.onStart(ProcessLifecycleOwner.get())
        assertEquals(ILinkReceiverService.ACTION_START, nextStartedAction())
        // A manual stop keeps the foreground resume from restarting it.
        get<ILinkServiceController>().stop()
        assertEquals(ILinkReceiverService.ACTION_STOP, nextStartedAction())
        coordinator.onStart(ProcessLifecycleOwner.get())
        assertNull(nextStartedAction())
    }
}
