/*
 * Error categories; runAppCatching maps each category to its matching AppError subclass.
 */
package com.quatadex.agent.core.common

enum class ErrorClass {
    AUTH,
    TRANSIENT,
    CONTENT,
    BUDGET,
    CANCELLED,
}
