/*
 * Success-or-failure result whose failure side always carries an AppError.
 */
package com.quatadex.agent.core.common

sealed interface AppResult<out T> {
    data class Success<T>(val value: T) : AppResult<T>
    data class Failure(val error: AppError) : AppResult<Nothing>
}
