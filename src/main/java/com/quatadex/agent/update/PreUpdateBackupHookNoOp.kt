/*
 * This is the default backup hook, and its runBeforeUpdate returns at once without doing anything.
 */
package com.quatadex.agent.update

internal object PreUpdateBackupHookNoOp : PreUpdateBackupHook {
    override suspend fun runBeforeUpdate() = Unit
}
