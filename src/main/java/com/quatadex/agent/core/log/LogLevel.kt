package com.quatadex.agent.core.log

/** [priority] matches android.util.Log's; [label] is the letter written before each file line. */
enum class LogLevel(val priority: Int, val label: String) {
    VERBOSE(2, "V"),
    DEBUG(3, "D"),
    INFO(4, "I"),
    WARN(5, "W"),
    ERROR(6, "E"),
}
