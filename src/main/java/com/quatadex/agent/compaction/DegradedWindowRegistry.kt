/*
 * Keeps, per thread ID, the message ID from which that thread's context starts, and publishes the
 * set of threads currently marked. markDegraded records the cutoff and adds the thread to the
 * observable set; clear removes both.
 */
package com.quatadex.agent.compaction

import com.quatadex.agent.chat.DegradedContextStartProvider
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DegradedWindowRegistry : DegradedContextStartProvider {
  private val cutoffs = ConcurrentHashMap<Long, Long>()
  private val _pendingThreads = MutableStateFlow<Set<Long>>(emptySet())

  val pendingThreads: StateFlow<Set<Long>> = _pendingThreads.asStateFlow()

  override fun getEffectiveStartMsgId(threadId: Long): Long? = cutoffs[threadId]

  fun markDegraded(threadId: Long, safeStartCutoffMsgId: Long) {
    cutoffs[threadId] = safeStartCutoffMsgId
    // update retries atomically, so concurrent marks on different threads don't overwrite each
    // other's entries in the set.
    _pendingThreads.update { it + threadId }
  }

  fun clear(threadId: Long) {
    cutoffs.remove(threadId)
    _pendingThreads.update { it - threadId }
  }
}
