/*
 * Helpers for AppResult: map and the accessors transform or unwrap results, and runAppCatching
 * turns a block's outcome into a Success or a Failure.
 */
package com.quatadex.agent.core.common

import java.util.concurrent.CancellationException

inline fun <T, R> AppResult<T>.map(transform: (T) -> R): AppResult<R> = when (this) {
    is AppResult.Success -> AppResult.Success(transform(value))
    is AppResult.Failure -> this
}

fun <T> AppResult<T>.getOrNull(): T? = when (this) {
    is AppResult.Success -> value
    is AppResult.Failure -> null
}

fun <T> AppResult<T>.errorOrNull(): AppError? = when (this) {
    is AppResult.Failure -> error
    is AppResult.Success -> null
}

inline fun <T> runAppCatching(
    fallbackErrorClass: ErrorClass = ErrorClass.CONTENT,
    block: () -> T,
): AppResult<T> = try {
    AppResult.Success(block())
} catch (e: CancellationException) {
    // Rethrown first so coroutine cancellation keeps propagating; kotlinx CancellationException is
    // this same type.
    throw e
} catch (e: AppError) {
    // Caught before Throwable so an AppError keeps its own class instead of the fallback.
    AppResult.Failure(e)
} catch (e: Throwable) {
    AppResult.Failure(
        when (fallbackErrorClass) {
            ErrorClass.AUTH -> AppError.Auth(e.message ?: "认证失败", e)
            ErrorClass.TRANSIENT -> AppError.Transient(e.message ?: "临时错误，请重试", e)
            ErrorClass.CONTENT -> AppError.Content(e.message ?: "内容或参数错误", e)
            ErrorClass.BUDGET -> AppError.Budget(e.message ?: "已达预算上限", e)
            ErrorClass.CANCELLED -> AppError.Cancelled(e.message ?: "操作已取消", e)
        }
    )
}
