package com.quatadex.agent.ui.inbox

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

// Combines six flows; [transform] receives the latest value of each, in order.
private fun <R> combine(
    combine1: Flow<*>,
    combine2: Flow<*>,
    combine3: Flow<*>,
    combine4: Flow<*>,
    combine5: Flow<*>,
    combine6: Flow<*>,
    transform: (Array<Any?>) -> R,
): Flow<R> = combine(
    listOf(
        combine1, combine2, combine3,
        combine4, combine5, combine6,
    ),
) { transform(it) }
