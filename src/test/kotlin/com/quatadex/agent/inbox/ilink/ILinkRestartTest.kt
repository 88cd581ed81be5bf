/*
 * Checks when the app starts or stops ILinkReceiverService on its own: on boot and
 * package-replaced broadcasts, on a network coming back, on the process coming to the foreground,
 * and after a stop by hand. The helper clears the recorded service starts, runs one action, then
 * idles the main looper until some service intent shows up. Each assertion therefore sees only the
 * service actions that one step caused.
 */
package com.quatadex.agent.inbox.ilink

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwner
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.component.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ILinkRestartTest : ILinkKoinTest() {
    /** The actions of the service intents that [action] sends (waiting up to 3 s for the background work). */
    private fun serviceIntentsAfter(action: () -> Unit): Set<String?> {
        // Clearing first keeps intents from earlier steps out of this step's result.
        shadowOf(app).clearStartedServices()
        action()
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idle()
            // Drains every recorded start into a set of actions, and the first non-empty set ends
            // the wait.
            generateSequence { shadowOf(app).nextStartedService }.map { it.action }.toSet().let { if (it.isNotEmpty()) return it }
            Thread.sleep(50)
        }
        // After 60 rounds of about 50 ms with nothing started, the step counts as having sent no
        // service intent.
        return emptySet()
    }

    @Test
    fun bootAndPackageReplacedRestartTheServiceOnlyWhenBound() {
        // Before any bind, a boot broadcast starts nothing, whereas a package replacement after
        // bind starts the service.
        assertEquals(emptySet<String>(), serviceIntentsAfter { app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)) })
        bind()
        assertEquals(setOf(ILinkReceiverService.ACTION_START), serviceIntentsAfter { app.sendBroadcast(Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.packageName)) })
    }

    @Test
    fun networkReturnAndForegroundResumeAStoppedPollUnlessStoppedByHand() {
        bind()
        val coordinator = get<ILinkLifecycleCoordinator>()
        // Registering may itself start the service, so that start is drained here and does not
        // count toward the next step.
        serviceIntentsAfter { coordinator.register() }
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val start = setOf(ILinkReceiverService.ACTION_START)
        // Fires onAvailable on every registered network callback, as if connectivity had returned.
        assertEquals(start, serviceIntentsAfter { shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) } })
        assertEquals(start, serviceIntentsAfter { coordinator.onStart(ProcessLifecycleOwner.get()) })
        // A stop by hand sends ACTION_STOP, and the foreground event after it then starts nothing.
        assertEquals(setOf(ILinkReceiverService.ACTION_STOP), serviceIntentsAfter { get<ILinkServiceController>().stop() })
        assertEquals(emptySet<String>(), serviceIntentsAfter { coordinator.onStart(ProcessLifecycleOwner.get()) })
    }
}
