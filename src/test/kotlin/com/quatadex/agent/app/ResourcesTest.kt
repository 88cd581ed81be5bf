/*
 * Checks under Robolectric that the package name and string resources resolve from the linked
 * resources, including a string formatted with two integer arguments.
 */
package com.quatadex.agent.app

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.quatadex.agent.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * A plain Application replaces the manifest's application class, so the app's own startup does not
 * run for this test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ResourcesTest {
    @Test
    fun appStringsComeFromTheLinkedResources() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("com.quatadex.agent", context.packageName)
        assertEquals("设置", context.getString(R.string.settings_title))
        // The arguments 2 and 5 fill the string's two placeholders in order.
        assertEquals("已处理 2 / 5", context.getString(R.string.local_import_progress_header, 2, 5))
    }
}
