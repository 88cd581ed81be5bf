package com.quatadex.agent.ui.inbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/**
 * Emits only after all eight flows have emitted, with array values in argument order.
 */
private fun <R> combine(
    f1: Flow<*>, f2: Flow<*>, f3: Flow<*>, f4: Flow<*>,
    f5: Flow<*>, f6: Flow<*>, f7: Flow<*>, f8: Flow<*>,
    transform: (Array<Any?>) -> R,
): Flow<R> = combine(listOf(f1, f2, f3, f4, f5, f6, f7, f8)) { transform(it) }
