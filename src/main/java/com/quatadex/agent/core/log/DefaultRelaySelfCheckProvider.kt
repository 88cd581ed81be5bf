package com.quatadex.agent.core.log

import java.io.File

/** Reads the last relay self-check report that the self-check saved in [logsDir]. */
class DefaultRelaySelfCheckProvider(
    private val logsDir: File,
) : RelaySelfCheckProvider {
    override suspend fun readLatestResult(): String? =
        File(logsDir, REPORT_FILE_NAME).takeIf { it.isFile }?.readText(Charsets.UTF_8)

    companion object {
        const val REPORT_FILE_NAME = "relay_self_check.json"
    }
}
