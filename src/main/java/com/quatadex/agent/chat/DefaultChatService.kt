/*
 * Runs chat turns for each thread in the background and publishes a per-thread TurnState flow.
 * send and regenerateLast each create a lazily started coroutine in appScope. Under activeLock
 * they record it as the thread's active job and kind and publish Streaming, then start it outside
 * the lock. runTurnJob passes the turn body through threadGate and maps the outcome to Idle or
 * Error. The body loads the thread, estimates tokens, lets the compaction hook prepare, then runs
 * the agent loop. State writes and cleanup take effect only while the coroutine is still the
 * thread's registered job, so a replaced turn cannot overwrite its successor.
 */
package com.quatadex.agent.chat

import com.quatadex.agent.compaction.LongInputOffloader
import com.quatadex.agent.core.common.AppError
import com.quatadex.agent.data.db.entity.ClientEntity
import com.quatadex.agent.data.db.entity.ThreadEntity
import com.quatadex.agent.llm.HttpErrorClassifier
import com.quatadex.agent.llm.TokenEstimator
import java.io.File
import java.util.HashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DefaultChatService(
    private val appScope: CoroutineScope,
    private val threadGate: ThreadGate,
    private val store: ChatConversationStore,
    private val contextAssembler: ContextAssembler,
    private val agentLoop: AgentLoop,
    private val compactionHook: CompactionHook = CompactionHook.NoOp,
    private val turnCompletionHook: TurnCompletionHook = TurnCompletionHook.NoOp,
    private val longInputOffloader: LongInputOffloader = LongInputOffloader.NoOp,
) : ChatService {
    /**
     * Guards activeJobs, activeKinds and every write to _turnStates made through
     * setTurnStateLocked.
     */
    private val activeLock = Any()
    /**
     * Holds at most one job per thread; later checks compare against it by identity to decide
     * whether a coroutine still owns the thread.
     */
    private val activeJobs = HashMap<Long, Job>()
    private val activeKinds = HashMap<Long, TurnKind>()
    /**
     * Entries are replaced but never removed, so a thread keeps its last state after its job is
     * cleared.
     */
    private val _turnStates = MutableStateFlow<Map<Long, TurnState>>(emptyMap())
    override val turnStates: StateFlow<Map<Long, TurnState>> = _turnStates.asStateFlow()

    /**
     * Input is ignored when the text without trailing whitespace is blank and there are no
     * attachments. A send is silently dropped while any turn, send or regenerate, is active on the
     * thread.
     */
    override fun send(threadId: Long, input: UserInput) {
        val attachments = resolveAttachments(input)
        val normalizedText = input.text.trimEnd()
        if (normalizedText.isBlank() && attachments.isEmpty()) {
            return
        }

        // Checking and registering inside one lock stops two concurrent sends from both launching.
        // Starting happens after the lock is released.
        val jobToStart = synchronized(activeLock) {
            if (activeJobs[threadId]?.isActive == true) {
                return
            }

            // The body needs its own Job for ownership checks; LAZY start guarantees newJob is
            // assigned before the body can run.
            lateinit var newJob: Job
            newJob = appScope.launch(start = CoroutineStart.LAZY) {
                runTurnJob(threadId, newJob) {
                    executeSendTurn(threadId, normalizedText, attachments, newJob)
                }
            }
            activeJobs[threadId] = newJob
            activeKinds[threadId] = TurnKind.SEND
            setTurnStateLocked(threadId, TurnState.Streaming())
            newJob
        }
        jobToStart.start()
    }

    /**
     * Cancels whatever job is registered; runTurnJob's cancellation branch then resets the thread
     * to Idle.
     */
    override fun stop(threadId: Long) {
        val jobToStop = synchronized(activeLock) { activeJobs[threadId] }
        jobToStop?.cancel(CancellationException("用户停止生成"))
    }

    /**
     * Only a running regenerate blocks a new one; a running send is replaced. Its entry is
     * overwritten here, so its later state writes and cleanup become no-ops. The new job cancels
     * it and waits for it before going on.
     */
    override fun regenerateLast(threadId: Long) {
        val jobToStart = synchronized(activeLock) {
            val existing = activeJobs[threadId]
            if (existing?.isActive == true && activeKinds[threadId] == TurnKind.REGENERATE) {
                return
            }

            lateinit var newJob: Job
            newJob = appScope.launch(start = CoroutineStart.LAZY) {
                runTurnJob(threadId, newJob, oldJob = existing) {
                    executeRegenerateTurn(threadId, newJob)
                }
            }
            activeJobs[threadId] = newJob
            activeKinds[threadId] = TurnKind.REGENERATE
            setTurnStateLocked(threadId, TurnState.Streaming())
            newJob
        }
        jobToStart.start()
    }

    override suspend fun getOrCreateGlobalThread(): ThreadEntity = store.getOrCreateGlobalThread()

    override suspend fun createClient(
        name: String,
        community: String,
        phone: String,
        status: String,
    ): Pair<ClientEntity, ThreadEntity> = store.createClientWithThread(name, community, phone, status)

    override suspend fun getOrCreateClientThread(clientId: Long): ThreadEntity? =
        store.getOrCreateClientThread(clientId)


    /**
     * Cancellation resets the state to Idle and is rethrown. Any other throwable is classified
     * into an Error state and not rethrown. Ownership is always released in finally, but only if
     * this job is still the registered one.
     */
    private suspend fun runTurnJob(
        threadId: Long,
        ownerJob: Job,
        oldJob: Job? = null,
        block: suspend () -> TurnCompletionPayload,
    ) {
        try {
            // Lets a replaced turn finish unwinding before this turn enters the thread gate.
            oldJob?.cancelAndJoin()

            val completionPayload = threadGate.withTurn(threadId) {
                block()
            }

            setTurnStateIfCurrent(threadId, ownerJob, TurnState.Idle)
            launchTurnCompletionHook(completionPayload)
        } catch (cancelled: CancellationException) {
           // The coroutine is already cancelled, so NonCancellable is needed for this suspending
           // block to run at all.
           withContext(NonCancellable)  {
                setTurnStateIfCurrent(threadId, ownerJob, TurnState.Idle)
            }
            throw cancelled
        } catch (throwable: Throwable) {
            val appError = HttpErrorClassifier.classifyThrowable(throwable)
            setTurnStateIfCurrent(threadId, ownerJob, TurnState.Error(appError))
        } finally {
            clearActiveJob(threadId, ownerJob)
        }
    }

    /**
     * The offloader may rewrite the text and attachments; only its result is estimated and stored.
     * The estimate is the thread's active tokens plus the new input. For example, 3000 active
     * tokens, text estimated at 200 and one image give 3200 plus DEFAULT_IMAGE_TOKENS.
     */
    private suspend fun executeSendTurn(
        threadId: Long,
        text: String,
        attachments: List<AttachmentDraft>,
        ownLoopJob: Job?,
    ): TurnCompletionPayload {
        val thread = store.getThread(threadId)
            ?: throw AppError.Content("未找到对话线程（threadId=$threadId）")
        val conversionResult = longInputOffloader.offloadIfNeeded(
            clientId = thread.clientId,
            text = text,
            existingAttachments = attachments,
        )
        val storedText = conversionResult.text
        val storedAttachments = conversionResult.attachments
        // Each image attachment is counted as a fixed 765 tokens.
        val imageTokens = storedAttachments.count { it.mime.startsWith("image/", ignoreCase = true) } * TokenEstimator.DEFAULT_IMAGE_TOKENS
        val inputTokens = TokenEstimator.estimateText(storedText) + imageTokens
        val estimatedTokens = contextAssembler.estimateActiveTokens(threadId) + inputTokens

        // Compaction is prepared before the user message is inserted, which is why the pending
        // input is added to the estimate separately. The callback switches between Compacting and
        // Streaming only while this job is current.
        compactionHook.prepareBeforeTurn(
            threadId = threadId,
            estimatedContextTokens = estimatedTokens,
            onCompactingChanged = { isCompacting ->
                setTurnStateIfCurrent(threadId, ownLoopJob, if (isCompacting) TurnState.Compacting else TurnState.Streaming())
            },
        )

        // The input estimate computed above is saved as the message's token estimate.
        val inserted = store.insertUserMessageWithAttachments(threadId, storedText, tokenEstimate = inputTokens, attachments = storedAttachments)
        val turnResult = agentLoop.runTurn(
            threadId = threadId,
            currentUserMessageId = inserted.id,
            onStateUpdate = { state ->
                setTurnStateIfCurrent(threadId, ownLoopJob, state)
            },
        )

        return TurnCompletionPayload(
            threadId = threadId,
            userMessageId = inserted.id,
            assistantMessageId = turnResult.assistantMessageId,
            clientId = thread.clientId,
        )
    }

    /**
     * Reuses the last user message instead of inserting a new one, so no input tokens are added to
     * the estimate. Messages after that user message are marked interrupted first.
     */
    private suspend fun executeRegenerateTurn(
        threadId: Long,
        ownLoopJob: Job?,
    ): TurnCompletionPayload {
        val thread = store.getThread(threadId)
            ?: throw AppError.Content("未找到对话线程（threadId=$threadId）")
        // Throwing here ends in runTurnJob's generic branch, leaving the thread in an Error state.
        val lastUser = store.getLastUserMessage(threadId)
            ?: throw AppError.Content("当前暂无可重新生成的提问")

        store.markMessagesInterruptedAfter(threadId, lastUser.id)

        val estimatedTokens = contextAssembler.estimateActiveTokens(threadId)
        compactionHook.prepareBeforeTurn(
            threadId = threadId,
            estimatedContextTokens = estimatedTokens,
            onCompactingChanged = { isCompacting ->
                setTurnStateIfCurrent(threadId, ownLoopJob, if (isCompacting) TurnState.Compacting else TurnState.Streaming())
            },
        )

        val turnResult = agentLoop.runTurn(
            threadId = threadId,
            currentUserMessageId = lastUser.id,
            onStateUpdate = { state ->
                setTurnStateIfCurrent(threadId, ownLoopJob, state)
            },
        )

        return TurnCompletionPayload(
            threadId = threadId,
            userMessageId = lastUser.id,
            assistantMessageId = turnResult.assistantMessageId,
            clientId = thread.clientId,
        )
    }

    /**
     * Runs in its own appScope coroutine, so the hook neither holds the thread gate nor delays
     * Idle. runCatching discards any failure the hook throws.
     */
    private fun launchTurnCompletionHook(payload: TurnCompletionPayload) {
        appScope.launch {
            runCatching {
                turnCompletionHook.onTurnCompleted(
                    threadId = payload.threadId,
                    userMessageId = payload.userMessageId,
                    assistantMessageId = payload.assistantMessageId,
                    clientId = payload.clientId,
                )
            }
        }
    }

    /**
     * The identity check keeps a finished, replaced job from removing its successor's entries.
     */
    private fun clearActiveJob(threadId: Long, ownLoopJob: Job?) {
        synchronized(activeLock) {
            if (activeJobs[threadId] === ownLoopJob) {
                activeJobs.remove(threadId)
                activeKinds.remove(threadId)
            }
        }
    }

    /**
     * Drops updates from a coroutine that is no longer the thread's registered job, including one
     * that was stopped and then replaced.
     */
    private fun setTurnStateIfCurrent(threadId: Long, ownLoopJob: Job?, state: TurnState) {
        synchronized(activeLock) {
            if (activeJobs[threadId] === ownLoopJob) {
                setTurnStateLocked(threadId, state)
            }
        }
    }

    /**
     * Callers must already hold activeLock; the new map copies the old one and overrides only this
     * thread's entry.
     */
    private fun setTurnStateLocked(threadId: Long, state: TurnState) {
        _turnStates.update { current -> current + (threadId to state) }
    }

    /**
     * Explicit attachments win; paths are used only when that list is empty, and blank paths are
     * skipped.
     */
    private fun resolveAttachments(input: UserInput): List<AttachmentDraft> {
        if (input.attachments.isNotEmpty()) {
            return input.attachments
        }
        return input.attachmentPaths
            .filter { it.isNotBlank() }
            .map { path ->
                AttachmentDraft(
                    path = path,
                    mime = inferMimeFromPath(path),
                )
            }
    }

    /**
     * The extension is lowercased first, so "A.PNG" maps to image/png. Any extension not listed,
     * including none, falls to the else branch.
     */
    private fun inferMimeFromPath(path: String): String {
        val extension = File(path).extension.lowercase()
        return when (extension) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            "pdf" -> "application/pdf"
            "mp3" -> "audio/mpeg"
            "wav" -> "audio/wav"
            "m4a" -> "audio/mp4"
            "aac" -> "audio/mp4"
            "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            else -> "image/jpeg"
        }
    }

    /**
     * Records which operation owns the active job; regenerateLast uses it to decide whether to
     * replace that job.
     */
    private enum class TurnKind {
        SEND,
        REGENERATE,
    }

    /**
     * Carries the identifiers of a successful turn to the completion hook. The assistant id is
     * whatever the agent loop returned and may be null.
     */
    private data class TurnCompletionPayload(
        val threadId: Long,
        val userMessageId: Long,
        val assistantMessageId: Long?,
        val clientId: Long?,
    )
}
