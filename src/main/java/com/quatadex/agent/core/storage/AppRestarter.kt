package com.quatadex.agent.core.storage

/**
 * Restarts the application process.
 */
interface AppRestarter {
    /**
     * Implementations may end the current process, so code after this call may never run.
     */
    fun restartApp()
}
