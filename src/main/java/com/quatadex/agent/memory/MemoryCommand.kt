/*
 * Sealed marker for memory commands; implementations must share this package and module.
 */
package com.quatadex.agent.memory

sealed interface MemoryCommand
