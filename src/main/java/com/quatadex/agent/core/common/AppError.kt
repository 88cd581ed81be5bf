/*
 * Closed set of app exceptions, each tagged with an ErrorClass so callers can branch on the
 * category instead of the concrete type.
 */
package com.quatadex.agent.core.common

sealed class AppError(
    val errorClass: ErrorClass,
    override val message: String,
    override val cause: Throwable? = null,
) : Exception(message, cause) {
    /**
     * Auth, Transient and Content are open for subclassing, while Budget and Cancelled are final.
     */
    open class Auth(message: String, cause: Throwable? = null) :
        AppError(ErrorClass.AUTH, message, cause)

    open class Transient(message: String, cause: Throwable? = null) :
        AppError(ErrorClass.TRANSIENT, message, cause)

    open class Content(message: String, cause: Throwable? = null) :
        AppError(ErrorClass.CONTENT, message, cause)

    class Budget(message: String, cause: Throwable? = null) :
        AppError(ErrorClass.BUDGET, message, cause)

    /**
     * Not a CancellationException, so runAppCatching returns it as a Failure instead of rethrowing
     * it.
     */
    class Cancelled(message: String = "操作已取消", cause: Throwable? = null) :
        AppError(ErrorClass.CANCELLED, message, cause)
}
