package com.quatadex.agent.update

import kotlinx.serialization.Serializable

/**
 * Server-side description of one published release.
 */
@Serializable
data class UpdateManifest(
    /** New release versionCode. */
    val versionCode: Int,
    /** Human-readable version. */
    val versionName: String,
    /** Lowest version code still supported. */
    val minSupportedVersion: Int = 1,
    /** URL of the APK to download (primary). */
    val apkUrl: String,
    /** SHA-256 of the APK. */
    val sha256: String,
    /** Changelog text. */
    val changelog: String = "",
    /** Publication timestamp. */
    val publishedAt: String = "",
    /** Optional advertised APK size in bytes. */
    val apkSizeBytes: Long? = null,
    /** Fallback APK URLs besides the primary [apkUrl]. Empty by default. */
    val fallbackApkUrls: List<String> = emptyList(),
    /** Optional link to release notes. */
    val releaseNotesUrl: String? = null,
)
