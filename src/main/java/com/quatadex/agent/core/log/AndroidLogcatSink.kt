package com.quatadex.agent.core.log

import android.util.Log

/** Writes each line to android.util.Log at its level. */
class AndroidLogcatSink : LogcatSink {
    override fun write(level: LogLevel, tag: String, message: String) {
        Log.println(level.priority, tag, message)
    }
}
