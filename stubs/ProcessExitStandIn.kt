// Stand-in for Android ending the app's process: AndroidAppRestarter launches the app again and
// then calls Runtime.exit(0). Under Robolectric the process is the test JVM, so while installed
// this refuses exit with a SecurityException (the launch intent is still sent); the app's
// restart code runs unchanged and treats the refusal as a failed restart.
package stubs

import java.security.Permission

@Suppress("DEPRECATION", "removal")
object ProcessExitStandIn {
    private class RefuseExit : SecurityManager() {
        override fun checkPermission(perm: Permission) = Unit
        override fun checkPermission(perm: Permission, context: Any?) = Unit
        override fun checkExit(status: Int) = throw SecurityException("process exit($status) refused under Robolectric")
    }

    fun <T> refusingExit(block: () -> T): T {
        val previous = System.getSecurityManager()
        System.setSecurityManager(RefuseExit())
        try {
            return block()
        } finally {
            System.setSecurityManager(previous)
        }
    }
}
