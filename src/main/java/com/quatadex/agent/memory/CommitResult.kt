/*
 * Because the interface is sealed, all its implementations must be declared in this module and
 * package.
 */
package com.quatadex.agent.memory

sealed interface CommitResult
