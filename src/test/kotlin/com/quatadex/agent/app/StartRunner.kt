package com.quatadex.agent.app

import java.lang.reflect.Method
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.TestEnvironment
import org.robolectric.internal.bytecode.Sandbox

/**
 * Robolectric as the start's host: like Android, it creates the manifest's content providers
 * (androidx.startup's InitializationProvider among them) before the application's onCreate, which
 * Robolectric does only when its test environment is asked to.
 */
class StartRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    private var environment: TestEnvironment? = null

    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        environment = (sandbox as AndroidSandbox).testEnvironment.also { installContentProviders(it, true) }
        super.beforeTest(sandbox, method, bootstrappedMethod)
    }

    override fun finallyAfterTest(method: FrameworkMethod) {
        super.finallyAfterTest(method)
        environment?.let { installContentProviders(it, false) }
    }

    private fun installContentProviders(environment: TestEnvironment, on: Boolean) {
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, on)
    }
}
