/*
 * Groups each sender's inbound messages into sessions split by silence gaps, then moves finished
 * sessions through a ready queue and an awaiting-menu stage. assignSession extends or replaces the
 * sender's open session, and a replaced session goes to ready. drainReadyForAttributionMenu closes
 * idle open sessions and returns ready ones. markMenuSent moves a session to awaiting, where
 * markMenuResolved or drainTimedOutMenus removes it. Every method works on the three maps under
 * one lock, and snapshot and restore copy all three at once.
 */
package com.quatadex.agent.inbox

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class SessionSplitter(
    val silenceWindowMs: Long = DEFAULT_SILENCE_WINDOW_MS,
    val attributionTimeoutMs: Long = DEFAULT_ATTRIBUTION_TIMEOUT_MS,
) {
    private val lock = Any()
    private val openSessionsBySender = ConcurrentHashMap<String, InboundSessionState>()
    /**
     * Insertion order keeps ready sessions oldest-closed first, so the drain offers each sender's
     * earliest ready session; this map relies on the lock for thread safety.
     */
    private val readyBySession = LinkedHashMap<String, InboundSessionState>()
    private val awaitingMenuBySender = ConcurrentHashMap<String, InboundSessionState>()

    fun snapshot(bindingId: String, includeTokens: Boolean = false): InboundSessionSnapshot = synchronized(lock) {
        // Context tokens are dropped from the snapshot unless explicitly requested.
        fun capture(list: Collection<InboundSessionState>) = list.map { state ->
            if (includeTokens) state else state.copy(latestContextToken = null)
        }
        InboundSessionSnapshot(
            bindingId = bindingId,
            open = capture(openSessionsBySender.values),
            awaiting = capture(awaitingMenuBySender.values),
            ready = capture(readyBySession.values),
        )
    }

    /**
     * Replaces all current state; if the snapshot repeats a sender or session id, the last entry
     * wins.
     */
    fun restore(snapshot: InboundSessionSnapshot) {
        synchronized(lock) {
            openSessionsBySender.clear()
            readyBySession.clear()
            snapshot.ready.forEach { readyBySession[it.sessionId] = it }
            awaitingMenuBySender.clear()
            snapshot.open.forEach { openSessionsBySender[it.fromUserId] = it }
            snapshot.awaiting.forEach { awaitingMenuBySender[it.fromUserId] = it }
        }
    }

    fun assignSession(fromUserId: String, messageTimeMillis: Long, contextToken: String?): InboundSessionState {
        synchronized(lock) {
            // A blank sender becomes "default"; getAwaitingMenu and markMenuResolved apply the
            // same rule so their lookups match these keys.
            val normalizedSender = fromUserId.trim().ifEmpty { "default" }
            val currentOpen = openSessionsBySender[normalizedSender]
            val normalizedToken = contextToken?.trim()?.takeIf { it.isNotEmpty() }
            // With a 30000 ms window and the last message at 10000, a message at 35000 (gap 25000)
            // extends the session, while one at 45000 (gap 35000) starts a new one. An earlier,
            // out-of-order time gives a negative gap that is clamped to 0, so it joins.
            val updated = if (
                currentOpen != null &&
                !currentOpen.menuSent &&
                !currentOpen.resolved &&
                (messageTimeMillis - currentOpen.lastMessageAtMillis).coerceAtLeast(0L) <= silenceWindowMs
            ) {
                currentOpen.copy(
                    lastMessageAtMillis = maxOf(currentOpen.lastMessageAtMillis, messageTimeMillis),
                    itemCount = currentOpen.itemCount + 1,
                    latestContextToken = normalizedToken ?: currentOpen.latestContextToken,
                ).also { openSessionsBySender[normalizedSender] = it }
            } else {
                // The replaced session goes straight to ready, even if the drain has not seen it
                // yet.
                if (currentOpen != null) {
                    readyBySession[currentOpen.sessionId] = currentOpen
                }
                InboundSessionState(
                    sessionId = "ilink_${UUID.randomUUID()}",
                    fromUserId = normalizedSender,
                    firstMessageAtMillis = messageTimeMillis,
                    lastMessageAtMillis = messageTimeMillis,
                    itemCount = 1,
                    latestContextToken = normalizedToken,
                    menuSent = false,
                ).also { openSessionsBySender[normalizedSender] = it }
            }
            return updated
        }
    }

    fun drainReadyForAttributionMenu(nowMillis: Long): List<InboundSessionState> = synchronized(lock) {
        val ready = mutableListOf<InboundSessionState>()
        val iterator = openSessionsBySender.entries.iterator()
        while (iterator.hasNext()) {
            val state = iterator.next().value
            // Here the gap is not clamped, so a now earlier than the last message never closes the
            // session.
            if (!state.menuSent && nowMillis - state.lastMessageAtMillis >= silenceWindowMs) {
                iterator.remove()
                readyBySession[state.sessionId] = state
            }
        }
        // Senders that already have a pending menu are blocked. add returns false for a sender
        // seen earlier, so at most one session per sender is returned. Returned sessions stay in
        // ready until markMenuSent or finishReady removes them.
        val blockedSenders = awaitingMenuBySender.keys.toMutableSet()
        readyBySession.values.forEach { session ->
            if (blockedSenders.add(session.fromUserId)) {
                ready += session
            }
        }
        ready
    }

    fun finishReady(sessionId: String): InboundSessionState? = synchronized(lock) {
        readyBySession.remove(sessionId)
    }

    fun markMenuSent(
        session: InboundSessionState,
        sentAtMillis: Long,
        offeredClientIds: List<Long>,
    ): InboundSessionState = synchronized(lock) {
        val updated = session.copy(
            menuSent = true,
            menuSentAtMillis = sentAtMillis,
            menuClientIds = offeredClientIds,
        )
        readyBySession.remove(session.sessionId)
        // Keyed by the session's sender, so this replaces any earlier awaiting session for that
        // sender.
        awaitingMenuBySender[session.fromUserId] = updated
        updated
    }

    fun getAwaitingMenu(fromUserId: String): InboundSessionState? = synchronized(lock) {
        val normalizedSender = fromUserId.trim().ifEmpty { "default" }
        awaitingMenuBySender[normalizedSender]?.takeIf { !it.resolved }
    }

    fun markMenuResolved(fromUserId: String): InboundSessionState? = synchronized(lock) {
        val normalizedSender = fromUserId.trim().ifEmpty { "default" }
        awaitingMenuBySender.remove(normalizedSender)
    }

    fun drainTimedOutMenus(nowMillis: Long): List<InboundSessionState> = synchronized(lock) {
        val timedOut = mutableListOf<InboundSessionState>()
        val iterator = awaitingMenuBySender.entries.iterator()
        while (iterator.hasNext()) {
            val state = iterator.next().value
            // If no send time was recorded, the last message time is used. With a 120000 ms
            // timeout, a menu sent at 1000 times out once now reaches 121000.
            val sentAt = state.menuSentAtMillis ?: state.lastMessageAtMillis
            if (!state.resolved && nowMillis - sentAt >= attributionTimeoutMs) {
                iterator.remove()
                timedOut += state
            }
        }
        timedOut
    }

    companion object {
        const val DEFAULT_SILENCE_WINDOW_MS = 30_000L
        const val DEFAULT_ATTRIBUTION_TIMEOUT_MS = 120_000L

        /**
         * Runs the events through a fresh splitter in list order. Each event is paired with the
         * state of its session at that moment, so events in one session share an id but show
         * rising item counts.
         */
        fun splitOrderedEvents(
            events: List<Triple<String, Long, String?>>,
            silenceWindowMs: Long = DEFAULT_SILENCE_WINDOW_MS,
        ): List<Pair<String, InboundSessionState>> {
            val splitter = SessionSplitter(silenceWindowMs = silenceWindowMs)
            return events.map { (senderId, messageTime, contextToken) ->
                val session = splitter.assignSession(senderId, messageTime, contextToken)
                session.sessionId to session
            }
        }
    }
}
