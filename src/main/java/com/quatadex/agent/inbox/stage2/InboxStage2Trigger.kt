/*
 * Lets callers request stage-2 processing; NoOp ignores every request.
 */
package com.quatadex.agent.inbox.stage2

interface InboxStage2Trigger {
    fun enqueueIfNeeded()

    companion object {
        val NoOp = object : InboxStage2Trigger {
            override fun enqueueIfNeeded() = Unit
        }
    }
}
