package com.quatadex.agent.update

interface PreUpdateBackupHook {
    /**
     * Called before an update is installed.
     */
    suspend fun runBeforeUpdate()

    companion object {
        // Default for callers with nothing to back up; the call returns at once.
        val NoOp: PreUpdateBackupHook = PreUpdateBackupHookNoOp
    }
}
