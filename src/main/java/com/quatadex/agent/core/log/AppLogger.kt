package com.quatadex.agent.core.log

/** The app's logging surface; [Logger] writes it to logcat and the daily log files. */
interface AppLogger {
    fun v(component: String, message: String, throwable: Throwable? = null)
    fun d(component: String, message: String, throwable: Throwable? = null)
    fun i(component: String, message: String, throwable: Throwable? = null)
    fun w(component: String, message: String, throwable: Throwable? = null)
    fun e(component: String, message: String, throwable: Throwable? = null)
}
