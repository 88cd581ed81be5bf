package com.quatadex.agent.core.log

/** The facts written to a diagnostics bundle's summary.txt. */
data class DiagnosticsMetadata(
    val generatedAtUtc: String,
    val applicationId: String,
    val versionName: String,
    val versionCode: Int,
    val buildType: String,
    val deviceManufacturer: String,
    val deviceModel: String,
    val androidRelease: String,
    val sdkInt: Int,
    val schemaVersion: Int,
    val dbMeta: Map<String, String>,
    val inboxStageCounts: Map<String, Int>,
    val iLinkSessionState: String,
    val iLinkLastPollOkAt: Long?,
    val relaySelfCheck: String?,
)
