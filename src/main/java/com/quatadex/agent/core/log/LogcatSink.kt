/*
 * Receives the level, tag and sanitized message sent to logcat.
 */
package com.quatadex.agent.core.log

fun interface LogcatSink {
    fun write(level: LogLevel, tag: String, message: String)
}
