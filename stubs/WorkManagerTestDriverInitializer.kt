// Stand-in for the device's job scheduler behind WorkManager: the tests' manifest names this
// startup initializer in place of androidx.work.WorkManagerInitializer (build/prepare.sh), so
// WorkManager's own test driver (work-testing) is in place before the application starts, as
// WorkManager is on a device, and tests drive the scheduled work through it.
package stubs

import android.content.Context
import androidx.startup.Initializer
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper

class WorkManagerTestDriverInitializer : Initializer<WorkManager> {
    override fun create(context: Context): WorkManager {
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        return WorkManager.getInstance(context)
    }

    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()
}
