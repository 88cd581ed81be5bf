/*
 * Outcome of decideForItem: the item's next stage, status, attempts and retry time, plus whether
 * to pause processing or stop the run.
 */
package com.quatadex.agent.inbox.stage2

import com.quatadex.agent.core.common.ErrorClass

data class Stage2ErrorAction(
    val errorClass: ErrorClass,
    val nextStage: String,
    val nextExtractStatus: String,
    val nextAttempts: Int,
    val nextAttemptAtMillis: Long,
    val lastErrorClass: String,
    val pauseInboxProcessing: Boolean,
    val stopCurrentWorkerRun: Boolean,
)
