/*
 * Injectable set of main, io and default coroutine dispatchers.
 */
package com.quatadex.agent.core.common

import kotlinx.coroutines.CoroutineDispatcher

interface DispatchersProvider {
    val main: CoroutineDispatcher
    val io: CoroutineDispatcher
    val default: CoroutineDispatcher
}
